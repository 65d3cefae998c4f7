package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.model.Article
import de.braretix.wikiservice.persistence.model.ArticleVersion
import de.braretix.wikiservice.util.parentIdOf
import java.time.Clock
import java.time.Instant
import java.time.OffsetDateTime
import java.util.TimeZone

/**
 * Flat view of an article joined with one chosen version, with times in the JVM default zone.
 */
data class ArticleDto(
    val id: ArticleId,
    val articleVersionId: ArticleVersionId,
    val wikiId: WikiId,
    val parentId: ParentId,
    val title: String,
    val content: String,
    val textContent: String,
    val createdAt: OffsetDateTime,
    val updatedAt: OffsetDateTime,
    override val updatedBy: ProfileId,
    val editingStartedAt: OffsetDateTime?,
    val editingStartedBy: ProfileId?,
    override val contactPerson: ProfileId?,
) : WithUpdatedBy, WithContactPerson {
  companion object {
    /**
     * Maps this [Article] and the given [version] to a [ArticleDto].
     *
     * @param version the version that should be used as version of this article
     * @param clock the clock needed to find out if a given token is outdated already
     * @param maxEditingTokenDuration the maximum duration [Article.editingStartedAt] should be before we stop checking for correct token.
     * @return the created [ArticleDto]
     */
    fun Article.toDto(version: ArticleVersion, clock: Clock, maxEditingTokenDuration: Long): ArticleDto {
      // Read through the injected clock so the outdated check can be driven by a fixed clock.
      val now = Instant.ofEpochMilli(clock.millis())
      // Null when no editing session is recorded (the elvis yields true), or when editingStartedAt
      // plus maxEditingTokenDuration seconds lies before now. Example: started 10:00:00, duration
      // 300, now 10:05:01 gives outdated; at exactly 10:05:00 it is still valid.
      val tokenIsOutdatedOrNotSet = editingStartedAt?.plusSeconds(maxEditingTokenDuration)?.isBefore(now) ?: true
      // Shadows the receiver's property; start time and editor are dropped together so a stale
      // session never shows as active. Converted to the JVM default zone.
      val editingStartedAt = if (tokenIsOutdatedOrNotSet) null else editingStartedAt?.let { OffsetDateTime.ofInstant(it, TimeZone.getDefault().toZoneId()) }
      val editingStartedBy = if (tokenIsOutdatedOrNotSet) null else editingStartedBy
      return ArticleDto(
          id = id,
          articleVersionId = version.id,
          wikiId = wikiId,
          parentId = parentIdOf(parentId, parentType),
          title = version.title,
          content = version.content,
          textContent = version.textContent,
          createdAt = OffsetDateTime.ofInstant(createdAt!!, TimeZone.getDefault().toZoneId()),
          updatedAt = OffsetDateTime.ofInstant(version.createdAt!!, TimeZone.getDefault().toZoneId()),
          updatedBy = version.modifiedBy,
          editingStartedAt = editingStartedAt,
          editingStartedBy = editingStartedBy,
          contactPerson = contactPerson
      )
    }
  }
}
