/*
 * Maps a business ArticleVersion into a transfer object, copying its fields and attaching an
 * editor profile that the caller supplies or leaves null.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.ArticleVersion
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import java.time.Instant

data class ArticleVersionDto(
    val id: ArticleVersionId,
    val articleId: ArticleId,
    val title: String,
    val createdAt: Instant,
    val updatedAt: Instant,
    val updatedBy: ProfileDto?
) {
    companion object {
        /**
         * Callers outside this class must import ArticleVersionDto.Companion.toDto to use this
         * extension.
         */
        fun ArticleVersion.toDto(updatedBy: ProfileDto?) =
            ArticleVersionDto(id, articleId, title, createdAt, updatedAt, updatedBy)
    }
}
