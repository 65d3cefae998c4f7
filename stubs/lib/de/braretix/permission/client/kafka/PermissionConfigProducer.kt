// Stand-in for the maker's permission client library (de.braretix.permission.client), which no registry serves.
package de.braretix.permission.client.kafka

import com.google.common.collect.ImmutableMap
import org.apache.kafka.clients.producer.Producer
import org.apache.kafka.clients.producer.ProducerRecord
import org.slf4j.LoggerFactory
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.event.EventListener
import kotlin.concurrent.thread

class PermissionConfigNotAvailableException(message: String, cause: Throwable) : Exception(message, cause)

/**
 * Publishes the service's permission config (item type -> config JSON) to [TOPIC] once the application is ready, on
 * a background thread so a missing broker neither blocks nor fails startup; no-op without [producer].
 */
abstract class PermissionConfigProducer(private val producer: Producer<String, String>?) {

    @Throws(PermissionConfigNotAvailableException::class)
    abstract fun getConfig(): ImmutableMap<String, String>

    @EventListener(ApplicationReadyEvent::class)
    open fun publishConfig() {
        val producer = producer ?: return
        thread(isDaemon = true, name = "permission-config-publisher") {
            try {
                getConfig().forEach { (itemType, config) -> producer.send(ProducerRecord(TOPIC, itemType, config)).get() }
                LOG.info("Published the permission config to {}", TOPIC)
            } catch (e: Exception) {
                LOG.error("Could not publish the permission config", e)
            }
        }
    }

    companion object {
        const val TOPIC = "just.permission.config"
        private val LOG = LoggerFactory.getLogger(PermissionConfigProducer::class.java)
    }
}
