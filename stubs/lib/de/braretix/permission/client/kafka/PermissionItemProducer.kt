// Stand-in for the maker's permission client library (de.braretix.permission.client), which no registry serves.
package de.braretix.permission.client.kafka

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.permission.client.PermissionOffsetChecker
import org.apache.kafka.clients.producer.ProducerRecord
import tools.jackson.databind.json.JsonMapper
import java.time.Clock
import java.util.Optional

/** Publishes permission items (`WIKI_WIKI,<uuid>`, `WIKI_ARTICLE,<uuid>`) and their parents to the permission service. */
interface PermissionItemProducer {
    /** Returns an offset handle for [WaitForOffsets]. */
    fun publishItem(itemId: String, parentId: Optional<String>): Any

    /** Returns an offset handle for [WaitForOffsets]. */
    fun publishDeletedItem(itemId: String): Any

    /** Runs [block], which publishes every current item of [itemType], then deletes the items of that type it did not publish. */
    fun republish(itemType: String, block: () -> Unit)
}

/** Sends to [TOPIC]: key itemId, value `{"itemId","parentId","timestamp"}`, a tombstone for a deletion; no-op without [producer]. */
class PermissionItemKafkaProducer(
    private val producer: KafkaCleaningProducer<String, String>?,
    private val checker: PermissionOffsetChecker,
    private val clock: Clock,
) : PermissionItemProducer {

    override fun publishItem(itemId: String, parentId: Optional<String>): Any {
        val value = mapOf("itemId" to itemId, "parentId" to parentId.orElse(null), "timestamp" to clock.instant().toString())
        return send(itemId, JSON.writeValueAsString(value))
    }

    override fun publishDeletedItem(itemId: String): Any = send(itemId, null)

    override fun republish(itemType: String, block: () -> Unit) {
        if (producer == null) block() else producer.republish(TOPIC, { it.startsWith("$itemType,") }, block)
    }

    private fun send(key: String, value: String?) =
        OffsetHandle(listOfNotNull(producer?.send(ProducerRecord<String, String>(TOPIC, key, value))), checker)

    companion object {
        const val TOPIC = "just.permission.items"
        private val JSON = JsonMapper()
    }
}
