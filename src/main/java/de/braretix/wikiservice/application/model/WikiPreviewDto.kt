/*
 * Turns a WikiPreview or a full Wiki into the lightweight preview DTO. Both paths copy id, title
 * and update time. Any translation source becomes a flat preview with null translation metadata,
 * so nesting stops after one level. The Wiki path takes the subscription state as an argument,
 * while a WikiPreview carries its own.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.business.model.WikiPreview
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.model.TranslationMetaData
import de.braretix.wikiservice.translation.model.TranslationMetaData.Companion.map
import java.time.Instant

data class WikiPreviewDto(
    override val id: WikiId,
    override val title: String,
    override val subscriptionState: SubscriptionState,
    override val updatedAt: Instant,

    override val translationMetaData: TranslationMetaData<WikiPreviewDto>?,
) : PreviewDto<WikiId>() {
    /**
     * Always empty: a wiki preview reports no ancestors to the PreviewDto base.
     */
    override val ancestors = emptyList<AncestorDto>()

    companion object {
        // The JvmName keeps this delegating function from clashing on the JVM with the extension
        // that has the same name and receiver type.
        @JvmName("toDtoOf")
        fun toDto(wikiPreview: WikiPreview) = wikiPreview.toDto()

        @JvmName("toPreviewDtoOf")
        fun toPreviewDto(wiki: Wiki, subscriptionState: SubscriptionState) = wiki.toPreviewDto(subscriptionState)

        fun WikiPreview.toDto(): WikiPreviewDto {
            return WikiPreviewDto(
                id = id,
                title = title,
                subscriptionState = subscriptionState,
                updatedAt = updatedAt,
                // the source preview reuses the translated preview's update time
                translationMetaData = translationMetaData?.map {
                    WikiPreviewDto(it.id, it.title, it.subscriptionState, updatedAt, null)
                },
            )
        }

        fun Wiki.toPreviewDto(
            subscriptionState: SubscriptionState,
        ): WikiPreviewDto {
            return WikiPreviewDto(
                id = id,
                title = title,
                subscriptionState = subscriptionState,
                updatedAt = updatedAt,
                translationMetaData = translationMetaData?.map {
                    // Unlike the WikiPreview path, the source preview takes the subscription state
                    // supplied by the caller rather than its own.
                    WikiPreviewDto(it.id, it.title, subscriptionState, updatedAt, null)
                },
            )
        }
    }
}
