package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

import de.braretix.wikiservice.application.model.ProfileDto
import de.braretix.wikiservice.business.model.Article
import de.braretix.wikiservice.business.model.ArticleVersion
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId

import java.time.Clock
import java.time.OffsetDateTime
import java.util.TimeZone

data class ArticleDto(
    val id: ArticleId,
    val articleVersionId: ArticleVersionId,
    val draftVersionId: ArticleVersionId?,
    val wikiId: WikiId,
    val parentId: ParentId,
    val title: String,
    val content: String,
    val textContent: String,
    val createdAt: OffsetDateTime,
    val updatedAt: OffsetDateTime,
    val updatedBy: ProfileDto,
    val editingStartedAt: OffsetDateTime?,
    val editingStartedBy: ProfileDto?,
    val userInfo: UserInfoDto,
    val isSubscribed: Boolean
) {
    companion object {

        // pseudo-ReverseMapping + rudimentary view model
        fun Article.toDto(
            version: ArticleVersion,
            draftVersionId: ArticleVersionId?,
            clock: Clock,
            maxEditingTokenDuration: Long,
            updatedBy: ProfileDto,
            editingStartedBy: ProfileDto?,
            userInfo: UserInfoDto,
            isSubscribed: Boolean
        ): ArticleDto {
            // An expired edit token is reported as no one editing, so clients never see a stale
            // lock; the check uses the given clock, not system time.
            val shouldResetEditToken = Article.isEditTokenExpired(this, clock, maxEditingTokenDuration)
            val editingStartedAt = when {
                // Both editing fields are cleared together on expiry, keeping start time and
                // editor consistent.
                shouldResetEditToken -> null
                else -> OffsetDateTime.ofInstant(this.editingStartedAt, TimeZone.getDefault().toZoneId())
            }

            // Timestamps are converted to the JVM default zone, so the offset in the output
            // depends on server configuration.
            return ArticleDto(
                id,
                version.id,
                draftVersionId,
                wikiId,
                parentId,
                version.title,
                version.content,
                version.textContent,
                OffsetDateTime.ofInstant(createdAt, TimeZone.getDefault().toZoneId()),
                OffsetDateTime.ofInstant(checkNotNull(version.createdAt), TimeZone.getDefault().toZoneId()),
                updatedBy,
                editingStartedAt,
                when {
                    // Null here mirrors editingStartedAt above; the caller's editingStartedBy is
                    // ignored once the token expired.
                    shouldResetEditToken -> null
                    else -> editingStartedBy
                },
                userInfo,
                isSubscribed
            )
        }
    }
}
