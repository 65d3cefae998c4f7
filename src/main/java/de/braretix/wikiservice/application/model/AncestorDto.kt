/*
 * Converts a business Ancestor, either a Wiki or a Chapter, into an API DTO carrying its id, title
 * and translation metadata. The metadata's source data is itself an Ancestor, so it is converted
 * through the same extension, which recurses down the chain of sources.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.Ancestor
import de.braretix.wikiservice.business.model.Chapter
import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.translation.model.TranslationMetaData

import io.swagger.v3.oas.annotations.media.Schema

data class AncestorDto(
    val id: ParentId,
    val title: String,
    @field:Schema(required = true)
    val translationMetaData: TranslationMetaData<AncestorDto>?,
) {
    companion object {
        /**
         * Without a distinct JVM name this function and the extension below would compile to the
         * same JVM signature, taking one Ancestor, and clash.
         */
        @JvmName("toDtoOf")
        fun toDto(ancestor: Ancestor) = ancestor.toDto()

        fun Ancestor.toDto(): AncestorDto {
            return AncestorDto(
                id = id,
                title = title,
                translationMetaData = getTranslationMetaData()
            )
        }

        /**
         * A null metadata stays null, and a null sourceData stays null. The when is an expression,
         * so it must be exhaustive over Wiki and Chapter for this to compile.
         */
        private fun Ancestor.getTranslationMetaData() =
            when (this) {
                is Wiki -> translationMetaData?.let { translationMetaData ->
                    TranslationMetaData(
                        targetLanguage = translationMetaData.targetLanguage,
                        sourceLanguage = translationMetaData.sourceLanguage,
                        sourceData = translationMetaData.sourceData?.let { it.toDto() },
                        errorCode = translationMetaData.errorCode,
                    )
                }

                is Chapter -> translationMetaData?.let { translationMetaData ->
                    TranslationMetaData(
                        targetLanguage = translationMetaData.targetLanguage,
                        sourceLanguage = translationMetaData.sourceLanguage,
                        sourceData = translationMetaData.sourceData?.let { it.toDto() },
                        errorCode = translationMetaData.errorCode
                    )
                }
            }
    }
}
