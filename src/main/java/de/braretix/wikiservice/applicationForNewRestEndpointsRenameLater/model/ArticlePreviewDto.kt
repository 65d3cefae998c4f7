package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

import de.braretix.wikiservice.business.model.ArticleVersion
import de.braretix.wikiservice.model.ArticleId
import java.time.Instant

/**
 * The id is the article's id, not the version's id.
 */
data class ArticlePreviewDto(
  override val id: ArticleId,
  override val title: String,
  override val ancestors: List<AncestorDto>,
  override val isSubscribed: Boolean,
  override val updatedAt: Instant,
) : PreviewDto<ArticleId>() {
  companion object {
    /**
     * Copies fields from the version; subscription state and ancestors are not part of
     * ArticleVersion and must be supplied by the caller.
     */
    fun ArticleVersion.toPreviewDto(
      isSubscribed: Boolean,
      ancestors: List<AncestorDto>,
    ): ArticlePreviewDto = ArticlePreviewDto(
      id = articleId,
      isSubscribed = isSubscribed,
      title = title,
      updatedAt = updatedAt,
      ancestors = ancestors,
    )
  }
}
