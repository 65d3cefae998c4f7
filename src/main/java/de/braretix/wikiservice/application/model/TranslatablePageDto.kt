/*
 * Carries one page of results with optional translation metadata, flattening a Spring Data Page
 * into plain fields. The companion builds it either from a Page, with or without mapping each
 * element, or from a bare list treated as one complete page. The two non-extension builders just
 * delegate to the matching extension functions, and empty() delegates to of().
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.translation.model.TranslationMetaData
import io.swagger.v3.oas.annotations.media.Schema
import org.springframework.data.domain.Page

data class TranslatablePageDto<T>(
    val content: List<T>,
    val first: Boolean,
    val last: Boolean,
    val number: Int,
    val size: Int,
    val totalElements: Long,
    val totalPages: Int,
    @field:Schema(required = true)
    val translationMetaData: TranslationMetaData<TranslatablePageDto<T>>?,
) {
    companion object {
        /**
         * Both overloads share this JVM name; their parameter lists differ, so their JVM
         * signatures stay distinct.
         */
        @JvmName("toTranslatablePageDtoOf")
        fun <T : Any, R> toTranslatablePageDto(
            page: Page<T>,
            translationMetaData: TranslationMetaData<TranslatablePageDto<R>>?,
            mapper: (T) -> R,
        ) = page.toTranslatablePageDto(translationMetaData, mapper)

        @JvmName("toTranslatablePageDtoOf")
        fun <T : Any> toTranslatablePageDto(page: Page<T>, translationMetaData: TranslationMetaData<TranslatablePageDto<T>>?) =
            page.toTranslatablePageDto(translationMetaData)

        fun <T : Any, R> Page<T>.toTranslatablePageDto(
            translationMetaData: TranslationMetaData<TranslatablePageDto<R>>?,
            mapper: (T) -> R,
        ): TranslatablePageDto<R> {
            // Only the elements are mapped; the paging fields are copied unchanged from the source
            // page, so totals still describe the original query.
            val mappedContent = content.map(mapper)
            return TranslatablePageDto(
                mappedContent, isFirst, isLast, number,
                size, totalElements, totalPages, translationMetaData
            )
        }

        fun <T : Any> Page<T>.toTranslatablePageDto(
            translationMetaData: TranslationMetaData<TranslatablePageDto<T>>?,
        ): TranslatablePageDto<T> {
            return TranslatablePageDto(
                content, isFirst, isLast, number,
                size, totalElements, totalPages, translationMetaData
            )
        }

        /** Wraps the whole list as a single first-and-last page. */
        fun <T> of(
            content: List<T>,
            translationMetaData: TranslationMetaData<TranslatablePageDto<T>>? = null,
        ): TranslatablePageDto<T> {
            // Example: a list of 3 items gives number 0, size 3, totalElements 3 and totalPages 1;
            // an empty list gives size 0 but still totalPages 1.
            return TranslatablePageDto(
                content = content,
                first = true,
                last = true,
                number = 0,
                size = content.size,
                totalElements = content.size.toLong(),
                totalPages = 1,
                translationMetaData = translationMetaData
            )
        }

        /**
         * No metadata is passed, so translationMetaData takes the null default from of().
         */
        fun <T> empty(): TranslatablePageDto<T> {
            return of<T>(emptyList())
        }
    }
}
