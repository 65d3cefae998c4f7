package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.WikiId
import java.time.Instant

/**
 * Read-only projection of a wiki for listings; it is not an entity.
 */
data class WikiPreview(val id: WikiId, val title: String, val updatedAt: Instant, val isSubscribed: Boolean)
