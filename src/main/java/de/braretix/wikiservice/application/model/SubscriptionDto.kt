/*
 * Maps a business Subscription to a DTO carrying its item, subscriber and state; the plain toDto
 * just delegates to the extension form.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.Subscription
import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ProfileId

data class SubscriptionDto(
    val itemId: ItemId,
    val subscriber: ProfileId,
    val subscriptionState: SubscriptionState
) {

  companion object {
    /**
     * Renamed on the JVM because both toDto forms would otherwise share one signature taking a
     * Subscription.
     */
    @JvmName("toDtoOf")
    fun toDto(subscription: Subscription) = subscription.toDto()

    fun Subscription.toDto() =
        SubscriptionDto(
            itemId = itemId,
            subscriber = subscriber,
            subscriptionState = subscriptionState
        )
  }
}
