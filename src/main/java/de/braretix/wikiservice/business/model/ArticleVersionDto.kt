package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.persistence.model.ArticleVersion
import java.time.OffsetDateTime
import java.util.TimeZone

data class ArticleVersionDto(
    val id: ArticleVersionId,
    val articleId: ArticleId,
    val title: String,
    val createdAt: OffsetDateTime,
    val updatedAt: OffsetDateTime,
    override val updatedBy: ProfileId
) : WithUpdatedBy {
  companion object {
    fun ArticleVersion.toDto(): ArticleVersionDto {
      return ArticleVersionDto(
          id = id,
          articleId = articleId,
          title = title,
          createdAt = OffsetDateTime.ofInstant(createdAt!!, TimeZone.getDefault().toZoneId()),
          updatedAt = OffsetDateTime.ofInstant(updatedAt!!, TimeZone.getDefault().toZoneId()),
          updatedBy = modifiedBy
      )
    }
  }
}
