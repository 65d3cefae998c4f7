/*
 * Carries a user profile's identity, names, links and status flags; a companion extension builds
 * one from a KafkaProfile message.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.kafka.model.KafkaProfile
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import java.time.Instant

/**
 * tenantId, email, profileUrl and both timestamps may be null, while the names and imageUrl are
 * required.
 */
data class Profile(
    val id: ProfileId,
    val tenantId: TenantId?,
    val email: String?,
    var fullName: String,
    var firstName: String,
    var lastName: String,
    val profileUrl: String?,
    val imageUrl: String,
    var active: Boolean,
    var blocked: Boolean,
    val deleted: Boolean,
    val createdAt: Instant?,
    val updatedAt: Instant?,
) {
    companion object {
        /**
         * Copies fields one to one, except that profileUrl takes the profileHash value and both
         * timestamps stay null in every converted profile.
         */
        fun KafkaProfile.toProfile(): Profile {
            return Profile(
                id = id,
                tenantId = tenantId,
                email = email,
                fullName = fullName,
                firstName = firstName,
                lastName = lastName,
                profileUrl = profileHash,
                imageUrl = imageUrl,
                active = active,
                blocked = blocked,
                deleted = deleted,
                createdAt = null,
                updatedAt = null,
            )
        }
    }
}
