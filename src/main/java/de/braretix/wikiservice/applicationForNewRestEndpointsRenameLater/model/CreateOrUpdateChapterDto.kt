package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

import de.braretix.wikiservice.model.ParentId

/**
 * The same shape serves both creating and updating a chapter.
 */
data class CreateOrUpdateChapterDto(
    val title: String,
    val parentId: ParentId,
)
