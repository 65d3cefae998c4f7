/*
 * Consumes batches from the profile topic and mirrors each profile into the local store through
 * ProfileService. Records that failed to deserialize are logged and dropped first. For the rest, a
 * null value only deletes the grantee's permissions, while a value is saved and, if flagged
 * deleted, also loses its permissions.
 */
package de.braretix.wikiservice.kafka

import de.braretix.wikiservice.business.PermissionService
import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.business.model.Profile.Companion.toProfile
import de.braretix.wikiservice.kafka.model.KafkaProfile
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.util.filterAndLogDeserializationErrors
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Service

/**
 * Keeps the local copy of the profiles; a deleted profile loses its wiki permissions.
 */
@Service
class KafkaProfileConsumer(
    private val profileService: ProfileService,
    private val permissionService: PermissionService,
) {
    /**
     * With idIsGroup false, the listener id names the container but is not used as the consumer
     * group id.
     */
    @KafkaListener(id = "profileConsumer", containerFactory = "profileConsumerFactory", topics = [TOPIC], idIsGroup = false)
    fun onProfileChanged(records: ConsumerRecords<ProfileId, KafkaProfile?>) {
        records.filterAndLogDeserializationErrors().forEach { record ->
            // A tombstone removes the profile's wiki permissions; its name stays for past versions.
            val profile = record.value()?.toProfile()
                ?: return@forEach permissionService.deletePermissionsForGrantee(record.key().toGranteeId())
            // Saved before the deleted check, so a deleted profile is still stored.
            profileService.save(profile)
            if (profile.deleted) {
                permissionService.deletePermissionsForGrantee(profile.id.toGranteeId())
            }
        }
    }

    companion object {
        const val TOPIC: String = "just.profiles"
    }
}
