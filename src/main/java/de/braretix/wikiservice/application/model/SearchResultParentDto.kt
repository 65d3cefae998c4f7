package de.braretix.wikiservice.application.model

import de.braretix.search.shared.model.SearchType

/**
 * The item a search result belongs to, e.g. the wiki of an article.
 */
data class SearchResultParentDto(val id: String, val name: String, val type: SearchType)
