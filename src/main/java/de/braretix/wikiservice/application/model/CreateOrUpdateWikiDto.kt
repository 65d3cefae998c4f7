package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.model.DriveDocumentId
import jakarta.validation.constraints.Size

/**
 * The cover image is optional, while description is required and capped at 400 characters.
 */
data class CreateOrUpdateWikiDto(
    @field:Size(max = 250)
    val title: String,
    val coverImageDocumentId: DriveDocumentId?,
    @field:Size(max = 400)
    val description: String,
)
