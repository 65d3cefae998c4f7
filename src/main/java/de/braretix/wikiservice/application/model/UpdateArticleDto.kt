package de.braretix.wikiservice.application.model

import jakarta.validation.constraints.Size

/**
 * Title is limited to 250 characters when validated; notifications are sent unless the caller opts
 * out.
 */
data class UpdateArticleDto(
    @field:Size(max = 250) val title: String,
    val content: String,
    val textContent: String,
    val isDraft: Boolean,
    val sendNotification: Boolean = true
)
