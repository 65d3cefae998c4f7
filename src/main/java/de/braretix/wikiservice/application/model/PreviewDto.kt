/*
 * Common contract for item previews; as a sealed class, its subtypes must sit in this package and
 * module.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.translation.model.TranslationMetaData
import io.swagger.v3.oas.annotations.media.Schema
import java.time.Instant

sealed class PreviewDto<T : ItemId> {
    /**
     * Documents the id as a plain string in the generated OpenAPI schema.
     */
    @get:Schema(type = "string")
    abstract val id: T
    abstract val title: String
    abstract val ancestors: List<AncestorDto>
    abstract val subscriptionState: SubscriptionState
    abstract val updatedAt: Instant
    abstract val translationMetaData: TranslationMetaData<out PreviewDto<T>>?
}
