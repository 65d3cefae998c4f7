/*
 * Maps an article version to a preview transfer object carrying its id, title, ancestor chain,
 * subscription state and update time. When the version has translation metadata, the result also
 * holds one nested preview of the source-language data, built by the same mapping. The companion's
 * plain function and its extension produce identical results.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.ArticleVersion
import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.translation.model.TranslationMetaData
import java.time.Instant

data class ArticlePreviewDto(
    override val id: ArticleId,
    override val title: String,
    override val ancestors: List<AncestorDto>,
    override val subscriptionState: SubscriptionState,
    override val updatedAt: Instant,
    override val translationMetaData: TranslationMetaData<ArticlePreviewDto>?,
) : PreviewDto<ArticleId>() {
    companion object {
        /**
         * Both functions compile to static methods taking (ArticleVersion, SubscriptionState,
         * List), so this distinct JVM name keeps their signatures from clashing.
         */
        @JvmName("toPreviewDtoOf")
        fun toPreviewDto(version: ArticleVersion, subscriptionState: SubscriptionState, ancestors: List<AncestorDto>) =
            version.toPreviewDto(subscriptionState, ancestors)

        fun ArticleVersion.toPreviewDto(subscriptionState: SubscriptionState,
                                        ancestors: List<AncestorDto>) =
            ArticlePreviewDto(
                articleId,
                title,
                ancestors,
                subscriptionState,
                updatedAt,
                translationMetaData = translationMetaData?.run {
                    TranslationMetaData(
                        targetLanguage = targetLanguage,
                        sourceLanguage = sourceLanguage,
                        errorCode = errorCode,
                        sourceData = sourceData?.run {
                            // Inside this run block, unqualified names resolve against sourceData
                            // first, then the version. Ancestors are swapped for their source-side
                            // data when present. The nested translationMetaData is null, so
                            // nesting stops at one level.
                            ArticlePreviewDto(
                                articleId,
                                title,
                                ancestors.map { ancestor ->
                                    ancestor.translationMetaData?.sourceData
                                        ?: ancestor
                                },
                                subscriptionState,
                                // update time of the translated version, not of the source
                                this@toPreviewDto.updatedAt,
                                translationMetaData = null
                            )
                        }
                    )
                }
            )
    }
}
