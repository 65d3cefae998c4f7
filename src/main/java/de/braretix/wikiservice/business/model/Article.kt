/*
 * Holds an article's place in a wiki and its edit-lock state, and decides when that lock has
 * lapsed; with no editing start time the lock always counts as expired.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId

import java.time.Clock
import java.time.Instant

data class Article(
    val id: ArticleId,
    var wikiId: WikiId,
    var parentId: ParentId,
    var editingStartedAt: Instant? = null,
    var editingStartedBy: ProfileId? = null,
    val deletionId: DeletionId? = null,
    override var relativePosition: Int? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
) : Positioned {
    companion object {
        /**
         * Expired once the clock is strictly past start plus the limit in seconds: start 10:00:00
         * with limit 300 expires from 10:05:00.001; a null start yields true.
         */
        fun Article.isEditTokenExpired(clock: Clock, maxEditingTokenDuration: Long) =
            editingStartedAt?.let { startedAt ->
                Instant.ofEpochMilli(clock.millis()) > startedAt.plusSeconds(maxEditingTokenDuration)
            } ?: true

        /**
         * Both functions would compile to the same JVM signature, so this one needs a distinct JVM
         * name.
         */
        @JvmName("isEditTokenExpiredOf")
        fun isEditTokenExpired(article: Article, clock: Clock, maxEditingTokenDuration: Long) =
            article.isEditTokenExpired(clock, maxEditingTokenDuration)
    }
}

/**
 * An element of a wiki that has a position among its siblings.
 */
interface Positioned {
    val relativePosition: Int?
}
