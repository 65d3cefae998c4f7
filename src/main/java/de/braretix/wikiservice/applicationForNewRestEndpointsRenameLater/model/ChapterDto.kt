package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

import de.braretix.wikiservice.application.model.ProfileDto
import de.braretix.wikiservice.business.model.Chapter
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId
import java.time.OffsetDateTime
import java.util.TimeZone

/**
 * Combines a chapter with data the chapter does not hold itself: rendered content, the editing
 * profile, per-user info and the subscription flag, all supplied by the caller.
 */
data class ChapterDto(
    val id: ChapterId,
    val wikiId: WikiId,
    val parentId: ParentId,
    val title: String,
    val content: ChapterContentDto,
    val createdAt: OffsetDateTime,
    val updatedAt: OffsetDateTime,
    val updatedBy: ProfileDto,
    val userInfo: UserInfoDto,
    val isSubscribed: Boolean,
) {
    companion object {
        fun Chapter.toDto(content: ChapterContentDto, updatedBy: ProfileDto, userInfo: UserInfoDto, isSubscribed: Boolean): ChapterDto {
            // Converts the chapter's stored instants to offset date-times using the JVM default
            // time zone, so the offset in the output depends on the server's zone setting, not the
            // caller's.
            return ChapterDto(
                this.id,
                this.wikiId,
                this.parentId,
                this.title,
                content,
                OffsetDateTime.ofInstant(this.createdAt, TimeZone.getDefault().toZoneId()),
                OffsetDateTime.ofInstant(this.updatedAt, TimeZone.getDefault().toZoneId()),
                updatedBy,
                userInfo,
                isSubscribed,
            )
        }
    }
}
