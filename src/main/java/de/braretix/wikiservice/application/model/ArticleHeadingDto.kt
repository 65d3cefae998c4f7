/*
 * Carries an article heading's id, article id, text and sort order, with companion functions that
 * copy each field from an ArticleHeading.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.ArticleHeading
import de.braretix.wikiservice.model.ArticleId

import java.util.UUID

data class ArticleHeadingDto(
    val id: UUID,
    val articleId: ArticleId,
    val text: String,
    val sortOrder: Int
) {
    companion object {
        /**
         * Both functions take one ArticleHeading on the JVM, so without this rename their
         * signatures would clash.
         */
        @JvmName("toDtoOf")
        fun toDto(heading: ArticleHeading) = heading.toDto()

        fun ArticleHeading.toDto() = ArticleHeadingDto(
            id = id,
            articleId = articleId,
            text = this.text,
            sortOrder = this.sortOrder
        )
    }
}
