/*
 * Request body for editing an article, with the title length capped by the controller's limit and
 * notification on by default.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.controller.WikiController
import jakarta.validation.constraints.Size

data class UpdateArticleDto(
    @field:Size(max = WikiController.MAX_TITLE_LENGTH) val title: String,
    val content: String,
    val textContent: String,
    val isDraft: Boolean,
    val sendNotification: Boolean = true
)
