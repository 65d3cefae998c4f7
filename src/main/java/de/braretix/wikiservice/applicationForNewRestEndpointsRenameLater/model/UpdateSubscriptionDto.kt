package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

/**
 * Request body that sets whether the current user subscribes to the given item.
 */
data class UpdateSubscriptionDto(val itemId: String, val isSubscribed: Boolean)
