/*
 * Request body for creating or updating a chapter; bean validation checks only the title length.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.controller.WikiController
import de.braretix.wikiservice.model.ParentId
import jakarta.validation.constraints.Size

data class CreateOrUpdateChapterDto(
    @field:Size(max = WikiController.MAX_TITLE_LENGTH)
    val title: String,
    val parentId: ParentId,
)
