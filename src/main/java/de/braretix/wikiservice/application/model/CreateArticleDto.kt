/*
 * Request body for creating an article under a parent; bean validation caps only the title length.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.controller.WikiController
import jakarta.validation.constraints.Size

data class CreateArticleDto(
    val parentId: String,
    @field:Size(max = WikiController.MAX_TITLE_LENGTH)
    val title: String,
    val content: String,
    val textContent: String,
    val isDraft: Boolean,
)
