/*
 * Business form of a version-history row, built from the database item by wrapping its raw ids in
 * their typed id classes.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.persistence.model.DbArticleVersionListItem
import java.time.Instant

/**
 * An entry of an article's version history, without the content.
 */
data class ArticleVersionListItem(
    val id: ArticleVersionId,
    val versionNumber: Int,
    val articleId: ArticleId,
    val title: String,
    val modifiedBy: ProfileId,
    val createdAt: Instant,
    val updatedAt: Instant,
) {
    companion object {
        /**
         * Throws a NullPointerException if the row lacks createdAt or updatedAt, so only rows that
         * have both timestamps convert.
         */
        fun DbArticleVersionListItem.toArticleVersionListItem() = ArticleVersionListItem(
            ArticleVersionId(id), versionNumber, ArticleId(articleId), title, ProfileId(modifiedBy), createdAt!!, updatedAt!!,
        )
    }
}
