/*
 * Request body for creating or updating a wiki; validation caps title and description length,
 * while the cover image document reference is optional.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.controller.WikiController
import de.braretix.wikiservice.model.DriveDocumentId
import jakarta.validation.constraints.Size

data class CreateOrUpdateWikiDto(
    @field:Size(max = WikiController.MAX_TITLE_LENGTH)
    val title: String,
    val coverImageDocumentId: DriveDocumentId?,
    @field:Size(max = WikiController.MAX_DESCRIPTION_LENGTH)
    val description: String,
)
