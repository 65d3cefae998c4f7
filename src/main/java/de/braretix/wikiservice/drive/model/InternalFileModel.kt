package de.braretix.wikiservice.drive.model

import de.braretix.wikiservice.model.ProfileId
import org.joda.time.DateTime

/**
 * A file as the drive service describes it; only mimeType is required, unknown fields are ignored by DriveAPI.
 */
data class InternalFileModel(
    val mimeType: String,
    val id: String? = null,
    val name: String? = null,
    val ownerId: ProfileId? = null,
    val created: DateTime? = null,
)
