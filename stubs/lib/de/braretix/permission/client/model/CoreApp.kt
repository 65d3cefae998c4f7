// Stand-in for the maker's permission client library (de.braretix.permission.client), which no registry serves.
package de.braretix.permission.client.model

enum class CoreApp {
    WIKI,
}
