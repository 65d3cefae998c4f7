package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

import de.braretix.wikiservice.model.ItemId
import java.time.Instant

/** Basisinformationen zu einer geschützten Ressource */
@Suppress("PROVIDED_RUNTIME_TOO_LOW")
sealed class PreviewDto<T : ItemId> {
    /**
     * Subclasses fix T, so each preview kind carries its own ItemId subtype. Every subclass must
     * supply all five fields below.
     */
    abstract val id: T
    abstract val title: String
    abstract val ancestors: List<AncestorDto>
    abstract val isSubscribed: Boolean
    abstract val updatedAt: Instant
}
