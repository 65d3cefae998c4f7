// Stand-in for the maker's notification client library (de.braretix.notificationclient), which no registry serves.
package de.braretix.notificationclient.model

import java.time.Instant
import java.util.Locale
import java.util.UUID

/** A notification for [receivers] (`PROFILE,<id>`), sent as JSON to the notification service. */
data class Notification(
    val id: UUID,
    val tenantId: UUID,
    val appId: String,
    val title: String,
    val text: String,
    val type: NotificationType,
    val localizedText: Map<Locale, String>,
    val receivers: Set<String>,
    val timestamp: Instant,
    val targetId: String?,
    val defaultMailContainerName: String?,
    val mailAuthorName: String?,
    val payload: String?,
) {
    class Builder internal constructor(
        private val tenantId: UUID,
        private val appId: String,
        private val title: String,
        private val text: String,
        private val type: NotificationType,
    ) {
        private var id: UUID = UUID.randomUUID()
        private var localizedText: Map<Locale, String> = emptyMap()
        private var receivers: Set<String> = emptySet()
        private var timestamp: Instant = Instant.now()
        private var targetId: String? = null
        private var defaultMailContainerName: String? = null
        private var mailAuthorName: String? = null
        private var payload: String? = null

        fun withId(id: UUID) = apply { this.id = id }
        fun withLocalizedText(localizedText: Map<Locale, String>) = apply { this.localizedText = localizedText }
        fun withReceivers(receivers: Set<String>) = apply { this.receivers = receivers }
        fun withTimestamp(timestamp: Instant) = apply { this.timestamp = timestamp }
        fun withTargetId(targetId: String) = apply { this.targetId = targetId }
        fun withDefaultMailContainerName(name: String) = apply { this.defaultMailContainerName = name }
        fun withMailAuthorName(name: String) = apply { this.mailAuthorName = name }
        fun withPayload(payload: String) = apply { this.payload = payload }

        fun build() = Notification(
            id, tenantId, appId, title, text, type, localizedText, receivers, timestamp,
            targetId, defaultMailContainerName, mailAuthorName, payload,
        )
    }

    companion object {
        @JvmStatic
        fun builder(tenantId: UUID, appId: String, title: String, text: String, type: NotificationType) =
            Builder(tenantId, appId, title, text, type)
    }
}
