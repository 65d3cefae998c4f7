package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

import de.braretix.wikiservice.application.model.ProfileDto
import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import java.time.OffsetDateTime
import java.util.TimeZone

data class WikiDto(
    /** The unique identifier for the wiki. */
    val id: WikiId,

    /** The human-readable wiki title. */
    val title: String,

    /** The human-readable wiki description. */
    val description: String,

    // user dependent properties:
    val isManager: Boolean,
    val isWriter: Boolean,
    val isSubscribed: Boolean,

    /** The identifier of the origin tenant system. */
    val tenantId: TenantId,

    /** The creation date and time of this wiki. */
    val createdAt: OffsetDateTime,

    /** The last modification date and time of this wiki. */
    val updatedAt: OffsetDateTime,

    /** The last editor of this wiki. */
    val updatedBy: ProfileDto
) {
    /**
     * Extension lives here so callers import it explicitly as WikiDto.toDto.
     */
    companion object {
        /**
         * Read once when the class loads, so later changes to the JVM default zone are not picked
         * up.
         */
        private val zoneId = TimeZone.getDefault().toZoneId()

        /**
         * Converts instants to the server's default zone; the same instant gives a different
         * offset on hosts in other zones. Editor and user flags come from the caller, not from the
         * wiki.
         */
        fun Wiki.toDto(editor: ProfileDto, isManager: Boolean, isWriter: Boolean, isSubscribed: Boolean) = WikiDto(
            id = id,
            title = title,
            description = description,
            tenantId = tenantId,
            createdAt = OffsetDateTime.ofInstant(createdAt, zoneId),
            updatedAt = OffsetDateTime.ofInstant(updatedAt, zoneId),
            updatedBy = editor,
            isManager = isManager,
            isWriter = isWriter,
            isSubscribed = isSubscribed
        )
    }
}
