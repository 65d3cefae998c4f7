/*
 * Maps a row of the Article table to and from the business Article. The entity stores plain UUIDs
 * and the parent's kind as an IdType enum name, and it inherits the deletion flag and the
 * timestamps. The conversions wrap or unwrap the typed ids.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.business.model.Article
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.util.parentIdOf
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

@Entity
@Table(name = "Article")
class DbArticle(
    @Id var id: UUID,
    var wikiId: UUID,
    var parentId: UUID,
    @Enumerated(EnumType.STRING)
    var parentType: IdType,
    var editingStartedAt: Instant? = null,
    var editingStartedBy: Long? = null,
    deletionId: UUID? = null,
    var relativePosition: Int? = null,
) : DeletionFlagModel(
    deletionId,
) {
    companion object {
        /**
         * Throws IllegalStateException when createdAt or updatedAt is still null, so the
         * conversion needs both timestamps set.
         */
        fun DbArticle.toArticle() = Article(
            id = ArticleId(id),
            wikiId = WikiId(wikiId),
            parentId = parentIdOf(parentId, parentType),
            editingStartedAt = editingStartedAt,
            editingStartedBy = editingStartedBy?.let(::ProfileId),
            deletionId = deletionId?.let(::DeletionId),
            relativePosition = relativePosition,
            createdAt = createdAt ?: error("Required value was null."),
            updatedAt = updatedAt ?: error("Required value was null."),
        )

        /**
         * Without a distinct JVM name, this function and the extension above would compile to the
         * same method signature taking a DbArticle.
         */
        @JvmName("toArticleOf")
        fun toArticle(dbArticle: DbArticle) = dbArticle.toArticle()

        fun Article.toDbArticle() = DbArticle(
            id = id.id,
            wikiId = wikiId.id,
            parentId = parentId.id,
            parentType = parentId.type(),
            editingStartedAt = editingStartedAt,
            editingStartedBy = editingStartedBy?.id,
            deletionId = deletionId?.id,
            relativePosition = relativePosition,
        ).apply {
            // The timestamps are not constructor parameters, so they are copied after
            // construction. this@toDbArticle names the source Article, because this is the new
            // entity.
            this.createdAt = this@toDbArticle.createdAt
            this.updatedAt = this@toDbArticle.updatedAt
        }
    }
}
