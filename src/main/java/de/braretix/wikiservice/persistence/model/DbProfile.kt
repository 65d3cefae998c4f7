/*
 * JPA entity for a stored profile, with extension functions converting it to and from the business
 * Profile.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.business.model.Profile
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.util.UUID

/**
 * A profile as last received from Kafka, keyed by the profile id.
 */
@Entity
@Table(name = "Profile")
data class DbProfile(
    @Id
    var id: Long,

    var tenantId: UUID?,

    var email: String?,

    var fullName: String,

    var firstName: String,

    var lastName: String,

    var profileUrl: String?,

    var imageUrl: String,

    var active: Boolean,

    var blocked: Boolean,

    var deleted: Boolean
) : AuditModel() {
    /**
     * Ids are wrapped into ProfileId and TenantId on the way out and unwrapped on the way in; a
     * null tenant stays null.
     */
    companion object {
        /**
         * Copies createdAt and updatedAt from the audit fields.
         */
        fun DbProfile.toProfile() = Profile(
            ProfileId(id), tenantId?.let(::TenantId), email, fullName, firstName, lastName, profileUrl, imageUrl,
            active, blocked, deleted, createdAt, updatedAt,
        )

        /**
         * Audit times are not copied; createdAt is not updatable, so saving over an existing row
         * keeps the stored creation time.
         */
        fun Profile.toDbProfile() = DbProfile(
            id.id, tenantId?.id, email, fullName, firstName, lastName, profileUrl, imageUrl, active, blocked, deleted,
        )
    }
}
