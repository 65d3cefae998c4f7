/*
 * Pairs a search's total count with its list of results.
 */
package de.braretix.wikiservice.application.model

data class SearchResponseDto(

    val totalCount: Long,

    val results: List<SearchResultDto>,
)
