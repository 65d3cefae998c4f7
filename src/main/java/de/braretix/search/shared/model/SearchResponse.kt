package de.braretix.search.shared.model

/**
 * One page of results; [totalCount] counts all matches before paging.
 */
data class SearchResponse(
    val totalCount: Long,
    val results: List<SearchResult>,
)
