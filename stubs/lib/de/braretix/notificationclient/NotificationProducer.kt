// Stand-in for the maker's notification client library (de.braretix.notificationclient), which no registry serves.
package de.braretix.notificationclient

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.notificationclient.model.Notification
import org.apache.kafka.clients.producer.ProducerRecord
import org.slf4j.LoggerFactory
import tools.jackson.databind.json.JsonMapper

interface NotificationProducer {
    fun dispatchNotification(notification: Notification)
}

/** Sends each notification as JSON to [TOPIC], keyed by its id; no-op without [producer]. */
class NotificationKafkaProducer(private val producer: KafkaCleaningProducer<String, String>?) : NotificationProducer {

    override fun dispatchNotification(notification: Notification) {
        val record = ProducerRecord(TOPIC, notification.id.toString(), JSON.writeValueAsString(notification))
        producer?.send(record) { _, e -> if (e != null) LOG.error("Could not send notification {}", notification.id, e) }
    }

    companion object {
        const val TOPIC = "just.notifications"
        private val JSON = JsonMapper()
        private val LOG = LoggerFactory.getLogger(NotificationKafkaProducer::class.java)
    }
}
