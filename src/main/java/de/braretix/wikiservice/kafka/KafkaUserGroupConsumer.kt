/*
 * Consumes batches from the user group topic and keeps the local user groups in step. Records that
 * failed to deserialize are logged and filtered out. A value is converted and saved; a null value
 * deletes the group by its key and then the permissions granted to it.
 */
package de.braretix.wikiservice.kafka

import de.braretix.wikiservice.business.PermissionService
import de.braretix.wikiservice.business.UserGroupService
import de.braretix.wikiservice.kafka.model.KafkaUserGroup
import de.braretix.wikiservice.kafka.model.KafkaUserGroup.Companion.toUserGroup
import de.braretix.wikiservice.model.UserGroupId
import de.braretix.wikiservice.util.filterAndLogDeserializationErrors
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Service

/**
 * Keeps the local copy of the user groups; a tombstone deletes the group and its wiki permissions.
 */
@Service
class KafkaUserGroupConsumer(
    private val userGroupService: UserGroupService,
    private val permissionService: PermissionService,
) {
    /**
     * With idIsGroup false, the listener id names the container but is not the consumer group id.
     */
    @KafkaListener(id = "userGroupConsumer", containerFactory = "userGroupConsumerFactory", topics = [TOPIC], idIsGroup = false)
    fun onUserGroupChanged(records: ConsumerRecords<UserGroupId, KafkaUserGroup?>) {
        records.filterAndLogDeserializationErrors().forEach { record ->
            val userGroup = record.value()
            if (userGroup != null) {
                userGroupService.save(userGroup.toUserGroup())
            } else {
                // A tombstone carries no value, so both deletions go by the record key.
                userGroupService.deleteById(record.key())
                permissionService.deletePermissionsForGrantee(record.key().toGranteeId())
            }
        }
    }

    companion object {
        const val TOPIC: String = "just.userGroups"
    }
}
