package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.model.Chapter
import de.braretix.wikiservice.util.parentIdOf
import java.time.OffsetDateTime
import java.util.TimeZone

data class ChapterDto (
    override val id: ChapterId,
    val wikiId: WikiId,
    val parentId: ParentId,
    override val title: String,
    override val updatedBy: ProfileId,
    val createdAt: OffsetDateTime,
    val updatedAt: OffsetDateTime
) : Ancestor, WithUpdatedBy {
    companion object {
        /**
         * Maps a persisted Chapter to its DTO, translating modifiedBy into updatedBy.
         */
        fun Chapter.toChapterDto(): ChapterDto {
            // Timestamps are converted with the JVM default time zone, so the offset in the result
            // depends on the server's configuration. A null createdAt or updatedAt throws
            // IllegalStateException instead of yielding a partial DTO.
            return ChapterDto(
                this.id,
                this.wikiId,
                parentIdOf(this.parentId, this.parentType),
                this.title,
                this.modifiedBy,
                OffsetDateTime.ofInstant(checkNotNull(this.createdAt), TimeZone.getDefault().toZoneId()),
                OffsetDateTime.ofInstant(checkNotNull(this.updatedAt), TimeZone.getDefault().toZoneId()))
        }
    }
}
