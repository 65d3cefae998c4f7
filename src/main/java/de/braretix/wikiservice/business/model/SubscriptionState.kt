package de.braretix.wikiservice.business.model

/**
 * Represents the subscription state for notifications about changes on an article.
 */
enum class SubscriptionState {
    /**
     * No subscription for that article.
     */
    NONE,
    /**
     * Status in the article directory with some notifications.
     */
    FAVORITE,
    /**
     * Subscription with all notifications.
     */
    FAVORITE_WITH_NOTIFICATIONS;

    /**
     * States that count as subscribed; NONE is the only state outside this set, so membership
     * checks mean "any subscription at all".
     */
    companion object {
        val subscribedStates = setOf(FAVORITE, FAVORITE_WITH_NOTIFICATIONS)
    }
}
