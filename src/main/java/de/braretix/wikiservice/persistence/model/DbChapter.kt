/*
 * Maps the Chapter table. A chapter's parent is stored as two columns, an IdType and a UUID, which
 * are rebuilt into a typed parent id on read. Soft deletion is handled by DeletionFlagModel, which
 * receives the deletion id. As with the other entities, the timestamps are copied outside the
 * constructor.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.business.model.Chapter
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.util.parentIdOf

import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table

import java.util.UUID

@Entity
@Table(name = "Chapter")
class DbChapter(
  @Id var id: UUID,
  var wikiId: UUID,
  @Enumerated(EnumType.STRING) var parentType: IdType,
  var parentId: UUID,
  var title: String,
  var modifiedBy: Long,
  deletionId: UUID? = null,
  var relativePosition: Int? = null
) : DeletionFlagModel(deletionId) {

  companion object {

    /**
     * The timestamps must not be null here, otherwise the `!!` throws.
     */
    fun DbChapter.toChapter(): Chapter = Chapter(
      id = ChapterId(id),
      wikiId = WikiId(wikiId),
      parentId = parentIdOf(parentId, parentType),
      title = title,
      modifiedBy = ProfileId(modifiedBy),
      deletionId = deletionId?.let(::DeletionId),
      relativePosition = relativePosition,
      createdAt = createdAt!!,
      updatedAt = updatedAt!!
    )

    /**
     * Gives this overload a distinct JVM name so it does not clash with the extension function.
     */
    @JvmName("toChapterOf")
    fun toChapter(dbChapter: DbChapter) = dbChapter.toChapter()

    fun Chapter.toDbChapter(): DbChapter {
      // The parent id is split into its type and its UUID.
      val chapter = DbChapter(
        id = id.id,
        wikiId = wikiId.id,
        parentType = parentId.type(),
        parentId = parentId.id,
        title = title,
        modifiedBy = modifiedBy.id,
        deletionId = deletionId?.id,
        relativePosition = relativePosition
      )
      chapter.createdAt = this.createdAt
      chapter.updatedAt = this.updatedAt
      return chapter
    }
  }
}
