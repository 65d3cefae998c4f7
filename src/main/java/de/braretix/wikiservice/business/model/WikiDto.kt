package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.model.Wiki
import java.time.OffsetDateTime
import java.util.TimeZone

data class WikiDto(
    override val id: WikiId,
    override val title: String,
    val description: String,
    val tenantId: TenantId,
    val createdAt: OffsetDateTime,
    val updatedAt: OffsetDateTime,
    override val updatedBy: ProfileId,
    override val contactPerson: ProfileId?
) : Ancestor, WithContactPerson, WithUpdatedBy {
    companion object {
        /**
         * Throws IllegalStateException if createdAt or updatedAt is null, so only stored wikis
         * should be converted. Both instants get the JVM default time zone's offset, so the same
         * wiki can render differently across servers with different zones.
         */
        fun Wiki.toDto() = WikiDto(
            id = id,
            title = title,
            description = description,
            tenantId = tenantId,
            createdAt = OffsetDateTime.ofInstant(checkNotNull(createdAt), TimeZone.getDefault().toZoneId()),
            updatedAt = OffsetDateTime.ofInstant(checkNotNull(updatedAt), TimeZone.getDefault().toZoneId()),
            updatedBy = modifiedBy,
            contactPerson = contactPerson,
        )
    }
}
