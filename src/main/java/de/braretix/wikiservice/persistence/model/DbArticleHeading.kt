/*
 * Holds one heading of an article, keyed by the pair of heading id and article id through
 * ArticleHeadingId. The conversion wraps only articleId in a typed id and throws
 * IllegalStateException if either inherited timestamp is null.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.business.model.ArticleHeading
import de.braretix.wikiservice.model.ArticleHeadingId
import de.braretix.wikiservice.model.ArticleId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "ArticleHeading")
@IdClass(ArticleHeadingId::class)
class DbArticleHeading(
    @Id val id: UUID,
    @Id val articleId: UUID,
    val text: String,
    val sortOrder: Int,
) : AuditModel() {
    companion object {
        fun DbArticleHeading.toArticleHeading() = ArticleHeading(
            id = id,
            articleId = ArticleId(articleId),
            text = text,
            sortOrder = sortOrder,
            createdAt = createdAt ?: error("Required value was null."),
            updatedAt = updatedAt ?: error("Required value was null."),
        )
    }
}
