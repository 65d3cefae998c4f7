/*
 * Records that a profile subscribes to an item, with that subscription's state.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ProfileId

data class Subscription(
    val subscriber: ProfileId,
    val itemId: ItemId,
    val subscriptionState: SubscriptionState,
)
