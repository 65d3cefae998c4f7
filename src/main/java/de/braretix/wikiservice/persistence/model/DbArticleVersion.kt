/*
 * Maps the ArticleVersion table and converts its rows to and from the business ArticleVersion.
 * Audit timestamps are inherited from AuditModel rather than passed to the constructor, so each
 * conversion copies them separately. Reading a row back into the business model requires both
 * timestamps to be set. A lighter projection returns only the ids, the title and the draft flag.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.business.model.ArticleVersion
import de.braretix.wikiservice.hibernate.EmptyStringConverter
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ProfileId

import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table

import java.util.UUID

@Entity
@Table(name = "ArticleVersion")
class DbArticleVersion(
  @Id var id: UUID,
  var versionNumber: Int,
  var articleId: UUID,
  var title: String,
  var content: String,
  @Convert(converter = EmptyStringConverter::class) var textContent: String,
  @Column(name = "is_draft") var draft: Boolean,
  var modifiedBy: Long
) : AuditModel() {

  companion object {

    /**
     * Throws NullPointerException if createdAt or updatedAt is still null, for example on an
     * entity that was built but never given timestamps.
     */
    fun DbArticleVersion.toArticleVersion(): ArticleVersion = ArticleVersion(
      id = ArticleVersionId(id),
      versionNumber = versionNumber,
      articleId = ArticleId(articleId),
      title = title,
      content = content,
      textContent = textContent,
      isDraft = draft,
      modifiedBy = ProfileId(modifiedBy),
      createdAt = createdAt!!,
      updatedAt = updatedAt!!
    )

    fun ArticleVersion.toDbArticleVersion(): DbArticleVersion {
      val articleVersion = DbArticleVersion(
        id = id.id,
        versionNumber = versionNumber,
        articleId = articleId.id,
        title = title,
        content = content,
        textContent = textContent,
        draft = isDraft,
        modifiedBy = modifiedBy.id
      )
      // The timestamps are not constructor parameters, so they are assigned after construction.
      articleVersion.createdAt = this.createdAt
      articleVersion.updatedAt = this.updatedAt
      return articleVersion
    }

    /**
     * Without this name, the JVM would see two static methods with the same signature, because an
     * extension's receiver compiles to its first parameter.
     */
    @JvmName("toArticleTitleAndDraftStatusOf")
    fun toArticleTitleAndDraftStatus(dbArticleVersion: DbArticleVersion) = dbArticleVersion.toArticleTitleAndDraftStatus()

    /**
     * Keeps the raw UUIDs rather than wrapping them in typed ids.
     */
    fun DbArticleVersion.toArticleTitleAndDraftStatus(): ArticleTitleAndDraftStatus = ArticleTitleAndDraftStatus(
      articleId = articleId,
      articleVersionId = id,
      title = title,
      isDraft = draft
    )
  }
}
