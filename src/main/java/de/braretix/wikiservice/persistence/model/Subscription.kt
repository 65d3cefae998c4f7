package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.SubscriptionId
import de.braretix.wikiservice.util.itemIdOf
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import java.util.UUID

/**
 * Keyed by subscriber and item UUID only; the item type is not part of the key.
 */
@Entity
@IdClass(SubscriptionId::class)
class Subscription : AuditModel {
  var isSubscribed: Boolean = false
    private set
  @Enumerated(EnumType.STRING)
  private lateinit var itemType: IdType

  @Id
  var subscriber: Long = 0
    private set
  @Id
  lateinit var itemId: UUID
    private set

  constructor(subscriber: ProfileId, itemId: ItemId, isSubscribed: Boolean) : super() {
    this.isSubscribed = isSubscribed
    this.itemType = itemId.type()
    this.subscriber = subscriber.id
    this.itemId = itemId.id
  }

  /**
   * Equality and hash use only the key fields, so two rows for the same subscriber and item are
   * equal whatever their subscribed flag.
   */
  override fun equals(other: Any?): Boolean {
    if (other == null) {
      return false
    }
    if (other !is Subscription) {
      return false
    }
    return if (this === other) {
      true
    } else itemId == other.itemId && subscriber == other.subscriber
  }

  override fun hashCode(): Int {
    return subscriber.hashCode() + itemId.hashCode()
  }

  companion object {
    /**
     * Rebuilds the typed ItemId from the private itemType, which is not otherwise exposed.
     */
    val Subscription.getItemId: ItemId
      get() = this.itemId.itemIdOf(this.itemType)
  }

}
