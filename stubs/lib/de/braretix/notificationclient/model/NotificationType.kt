// Stand-in for the maker's notification client library (de.braretix.notificationclient), which no registry serves.
package de.braretix.notificationclient.model

enum class NotificationType {
    WIKI_ARTICLE_VERSION_PUBLISHED,
}
