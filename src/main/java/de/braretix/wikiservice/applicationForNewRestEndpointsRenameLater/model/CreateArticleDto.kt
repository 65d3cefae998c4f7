package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

/**
 * Here the parent id arrives as a plain String, not a typed id.
 */
data class CreateArticleDto(
    val parentId: String,
    val title: String,
    val content: String,
    val textContent: String,
    val isDraft: Boolean,
)
