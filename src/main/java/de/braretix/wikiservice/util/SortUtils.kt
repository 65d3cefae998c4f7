/*
 * Turns an overview sort key and direction into a Spring Data Sort. getSort takes the column from
 * toColumnName and applies the direction through toSortOrder. For the subscribed and title keys it
 * also adds a fixed secondary order.
 */
package de.braretix.wikiservice.util

import de.braretix.wikiservice.persistence.model.DbWikiOverview
import org.springframework.data.domain.Sort

fun toColumnName(sort: DbWikiOverview.Companion.Sort): String {
    return when (sort) {
        DbWikiOverview.Companion.Sort.SUBSCRIBED -> "isFavorited"
        DbWikiOverview.Companion.Sort.UPDATED -> "updatedAt"
        else -> "title"
    }
}
fun toSortOrder(direction: DbWikiOverview.Companion.Direction, propertyName: String): Sort.Order {
    return if (direction == DbWikiOverview.Companion.Direction.ASCENDING) Sort.Order.asc(propertyName) else Sort.Order.desc(propertyName)
}

fun getSort(sortKey: DbWikiOverview.Companion.Sort, sortDirection: DbWikiOverview.Companion.Direction): Sort {
    return when (sortKey) {
        // Rows with the same subscription state are ordered by ascending title, whatever direction
        // was chosen.
        DbWikiOverview.Companion.Sort.SUBSCRIBED -> Sort.by(toSortOrder(sortDirection, toColumnName(sortKey)), Sort.Order.asc("title"))
        DbWikiOverview.Companion.Sort.UPDATED -> Sort.by(toSortOrder(sortDirection, toColumnName(sortKey)))
        // Equal titles are ordered by isFavorited descending, independent of sortDirection.
        DbWikiOverview.Companion.Sort.TITLE -> Sort.by(toSortOrder(sortDirection, toColumnName(sortKey)), Sort.Order.desc("isFavorited"))
    }
}
