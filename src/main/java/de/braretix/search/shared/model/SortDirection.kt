/*
 * Two-valued choice between ascending and descending sort order.
 */
package de.braretix.search.shared.model

enum class SortDirection {
    ASC,
    DESC
}
