// Stand-in for the maker's permission client library (de.braretix.permission.client), which no registry serves.
package de.braretix.permission.client.kafka

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.permission.client.PermissionOffsetChecker
import de.braretix.permission.client.model.Role
import org.apache.kafka.clients.producer.ProducerRecord
import tools.jackson.databind.json.JsonMapper
import java.time.Clock

/** Publishes role assignments (`READER@WIKI_WIKI,<uuid>` -> grantees) to the permission service. */
interface MultiRoleAssignmentProducer {
    /** Replaces the assignee list of each role (an empty list clears it); returns an offset handle for [WaitForOffsets]. */
    fun publishRoleReplacements(replacements: Map<Role, List<Role>>): Any

    /** Runs [block], which publishes every current role of the items of [itemType], then clears those roles it did not publish. */
    fun republishForAllItemRoles(itemType: String, block: () -> Unit)
}

/** Sends to [TOPIC]: key role string, value `{"role","assignees":[...],"timestamp"}`; no-op without [producer]. */
class MultiRoleAssignmentKafkaProducer(
    private val producer: KafkaCleaningProducer<String, String>?,
    private val checker: PermissionOffsetChecker,
    private val clock: Clock,
) : MultiRoleAssignmentProducer {

    override fun publishRoleReplacements(replacements: Map<Role, List<Role>>): Any {
        val timestamp = clock.instant().toString()
        val sends = replacements.mapNotNull { (role, assignees) ->
            val value = mapOf("role" to role.asString(), "assignees" to assignees.map { it.asString() }, "timestamp" to timestamp)
            producer?.send(ProducerRecord(TOPIC, role.asString(), JSON.writeValueAsString(value)))
        }
        return OffsetHandle(sends, checker)
    }

    override fun republishForAllItemRoles(itemType: String, block: () -> Unit) {
        if (producer == null) block() else producer.republish(TOPIC, { it.substringAfter('@').startsWith("$itemType,") }, block)
    }

    companion object {
        const val TOPIC = "just.permission.roleAssignments"
        private val JSON = JsonMapper()
    }
}
