/*
 * Declares five constants; each full-update document stores exactly one of them as its app.
 */
package de.braretix.search.shared.model

enum class JustApp {
    NEWS,
    PEOPLE,
    CHAT,
    DRIVE,
    WIKI
}
