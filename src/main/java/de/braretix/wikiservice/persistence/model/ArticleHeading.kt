package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.ArticleHeadingId
import de.braretix.wikiservice.model.ArticleId

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.IdClass

import java.util.UUID

/**
 * Composite key of id and articleId, matching the fields of ArticleHeadingId.
 */
@Entity
@IdClass(ArticleHeadingId::class)
class ArticleHeading(
    @Id val id: UUID,
    articleId: ArticleId,
    val text: String,
    val sortOrder: Int
) : AuditModel() {
    /**
     * Second key part, unwrapped to a plain UUID so it matches the id class field.
     */
    @Id
    val articleId: UUID = articleId.id
}
