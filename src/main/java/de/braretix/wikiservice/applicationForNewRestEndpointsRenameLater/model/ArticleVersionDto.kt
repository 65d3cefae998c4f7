package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

import de.braretix.wikiservice.application.model.ProfileDto
import de.braretix.wikiservice.business.model.ArticleVersion
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import java.time.OffsetDateTime
import java.util.TimeZone

/**
 * Unlike the preview, timestamps here are offset date-times rather than instants, and updatedBy
 * may be null when no profile is supplied by the caller.
 */
data class ArticleVersionDto(
  val id: ArticleVersionId,
  val articleId: ArticleId,
  val title: String,
  val createdAt: OffsetDateTime,
  val updatedAt: OffsetDateTime,
  val updatedBy: ProfileDto?,
) {
  companion object {
    /**
     * Both timestamps are converted with the JVM default time zone read at call time, so the
     * offset in the output changes with the host's zone setting; the instant itself is kept, only
     * the displayed offset differs.
     */
    fun ArticleVersion.toDto(updatedBy: ProfileDto?): ArticleVersionDto = ArticleVersionDto(
      id = id,
      articleId = articleId,
      title = title,
      createdAt = OffsetDateTime.ofInstant(createdAt, TimeZone.getDefault().toZoneId()),
      updatedAt = OffsetDateTime.ofInstant(updatedAt, TimeZone.getDefault().toZoneId()),
      updatedBy = updatedBy,
    )
  }
}
