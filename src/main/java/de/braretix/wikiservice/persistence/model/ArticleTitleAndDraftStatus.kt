package de.braretix.wikiservice.persistence.model

import java.util.UUID

/**
 * Title and draft flag of an article version; the constructor order matches the JPQL projections.
 */
data class ArticleTitleAndDraftStatus(
    val articleId: UUID,
    val articleVersionId: UUID,
    val title: String,
    val isDraft: Boolean,
)
