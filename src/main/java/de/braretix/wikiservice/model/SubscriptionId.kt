/*
 * Composite key of an item UUID and a subscriber number, equal only when both match; defaults are
 * a random UUID and -1.
 */
package de.braretix.wikiservice.model

import java.io.Serializable
import java.util.UUID

class SubscriptionId(var itemId: UUID = UUID.randomUUID(), var subscriber: Long = -1) : Serializable {

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other !is SubscriptionId) {
            return false
        }
        if (this === other) {
            return true
        }
        return this.itemId == other.itemId &&
                this.subscriber == other.subscriber
    }

    /**
     * Adds both hashes, so equal ids hash alike.
     */
    override fun hashCode(): Int {
        return subscriber.hashCode() + itemId.hashCode()
    }
}
