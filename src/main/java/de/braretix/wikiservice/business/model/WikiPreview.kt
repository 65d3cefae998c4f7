/*
 * Carries a lighter wiki summary with subscription and favorite state; its title is the only
 * translatable field and the wiki id string is its translation key.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.Translatable
import de.braretix.wikiservice.translation.annotation.TranslatableField
import de.braretix.wikiservice.translation.model.TranslationMetaData
import java.time.Instant
import java.util.UUID

data class WikiPreview(
    val id: WikiId,
    @TranslatableField val title: String,
    val updatedAt: Instant,
    val subscriptionState: SubscriptionState,
    val isFavorited: Boolean = false,
    override var translationMetaData: TranslationMetaData<WikiPreview>? = null
) : Translatable<WikiPreview> {


    /**
     * Wraps a raw UUID in WikiId and leaves translationMetaData null, so a preview can be built
     * from an untyped id; unlike the primary constructor, isFavorited has no default here.
     */
    constructor(
        id: UUID,
        title: String,
        updatedAt: Instant,
        subscriptionState: SubscriptionState,
        isFavorited: Boolean
    ) : this(
        WikiId(id),
        title,
        updatedAt,
        subscriptionState,
        isFavorited,
        null
    )

    override fun translationId(): String {
        return id.toString()
    }

    override fun shallowCopy(): WikiPreview {
        return this.copy()
    }
}
