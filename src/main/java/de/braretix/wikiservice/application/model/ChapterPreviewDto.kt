/*
 * Builds the preview shape of a chapter, combining its own fields with a caller-supplied
 * subscription state and ancestor list. When the chapter carries translation metadata, a second,
 * untranslated preview is nested inside it. That preview is built from the source data, with each
 * ancestor swapped for its own source version.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.Chapter
import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.translation.model.TranslationMetaData
import java.time.Instant

data class ChapterPreviewDto(
    override val id: ChapterId,
    override val title: String,
    override val ancestors: List<AncestorDto>,
    override val subscriptionState: SubscriptionState,
    override val updatedAt: Instant,
    override val translationMetaData: TranslationMetaData<ChapterPreviewDto>?,
) : PreviewDto<ChapterId>() {
    companion object {
        /**
         * Without a distinct JVM name, this function and the extension below would compile to
         * static methods with the same signature and clash.
         */
        @JvmName("toPreviewDtoOf")
        fun toPreviewDto(chapter: Chapter, subscriptionState: SubscriptionState, ancestors: List<AncestorDto>) =
            chapter.toPreviewDto(subscriptionState, ancestors)

        /**
         * The nested untranslated preview reuses the translated chapter's subscriptionState and
         * updatedAt, and its own metadata is null, so nesting stops at one level. An ancestor
         * without source data is kept unchanged.
         */
        fun Chapter.toPreviewDto(subscriptionState: SubscriptionState, ancestors: List<AncestorDto>): ChapterPreviewDto =
            ChapterPreviewDto(
                id,
                title,
                ancestors,
                subscriptionState,
                updatedAt,
                translationMetaData?.let { metaData ->
                    TranslationMetaData(
                        metaData.targetLanguage,
                        metaData.sourceLanguage,
                        // the untranslated preview uses the untranslated ancestors
                        metaData.sourceData?.let { s ->
                            ChapterPreviewDto(
                                s.id,
                                s.title,
                                ancestors.map { a -> a.translationMetaData?.sourceData ?: a },
                                subscriptionState,
                                updatedAt,
                                null,
                            )
                        },
                        metaData.errorCode,
                    )
                },
            )
    }
}
