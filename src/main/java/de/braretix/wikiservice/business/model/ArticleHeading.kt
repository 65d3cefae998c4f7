/*
 * Immutable heading text tied to an article by articleId, with a sortOrder value and timestamps.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ArticleId

import java.time.Instant
import java.util.UUID

data class ArticleHeading(
    val id: UUID,
    val articleId: ArticleId,
    val text: String,
    val sortOrder: Int,
    val createdAt: Instant,
    val updatedAt: Instant,
)
