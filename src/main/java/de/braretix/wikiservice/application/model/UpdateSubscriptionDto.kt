/*
 * Request body setting one item's subscription state.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.SubscriptionState

data class UpdateSubscriptionDto(
    val itemId: String,
    val subscriptionState: SubscriptionState
)
