/*
 * One hit of a search: the item with its app and type, display name, content, modification date,
 * field maps and relevance score.
 */
package de.braretix.search.shared.model

import java.util.Date

data class SearchResult(
    val id: SearchableId,
    val app: JustApp,
    val type: SearchType,
    val name: String,
    val parentId: SearchableId? = null,
    val content: String = "",
    val modifyDate: Date,
    val additionalFields: Map<String, List<String>> = emptyMap(),
    val searchableFields: Map<String, List<String>> = emptyMap(),
    val highlightedFields: Map<String, List<String>> = emptyMap(),
    val score: Double,
)
