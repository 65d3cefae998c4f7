/*
 * Runs searches through the internal search connector and turns the hits into response DTOs. Drive
 * searches and wiki-type searches both pass their hits through toResponseDto, which sends one more
 * search for the parents of those hits and attaches each parent's id, name and type.
 * prosemirrorLinkStatus sends id searches in batches and reports, per link id, whether a hit came
 * back.
 */
package de.braretix.wikiservice.application

import de.braretix.search.shared.SearchServiceInternalConnector
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.ProfileId
import de.braretix.search.shared.model.SearchParam
import de.braretix.search.shared.model.SearchResponse
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId
import de.braretix.wikiservice.application.model.SearchResponseDto
import de.braretix.wikiservice.application.model.SearchResultDto
import de.braretix.wikiservice.application.model.SearchResultParentDto
import de.braretix.wikiservice.util.mapToSet
import org.springframework.stereotype.Service

@Service
class SearchApplicationService(
    private val searchServiceInternalConnector: SearchServiceInternalConnector
) {
    fun searchDriveDocuments(profileId: ProfileId, tenantId: TenantId, query: String): SearchResponseDto {
        val searchResponse = searchServiceInternalConnector.search(
            SearchParam(
                profileId = profileId,
                tenantId = tenantId,
                apps = setOf(JustApp.DRIVE),
                q = query
            )
        )
        return searchResponse.toResponseDto(tenantId)
    }

    fun searchWikiElements(profileId: ProfileId, tenantId: TenantId, query: String): SearchResponseDto {
        val searchResponse = searchServiceInternalConnector.search(
            SearchParam(
                profileId = profileId,
                tenantId = tenantId,
                type = setOf(SearchType.WIKI_ARTICLE, SearchType.WIKI_CHAPTER, SearchType.WIKI_WIKI),
                q = query
            )
        )
        return searchResponse.toResponseDto(tenantId)
    }

    fun prosemirrorLinkStatus(linkIds: Set<String>, tenantId: TenantId): Map<String, Boolean> {
        // Ids go out in batches of at most 1000, and max is set to the batch size so a request can
        // return a hit for every id in it; 2500 ids make three requests of 1000, 1000 and 500. The
        // hits from all batches are merged and keyed by canonical id.
        val resultsById = linkIds.chunked(1000).flatMap { chunkedLinkIds ->
            searchServiceInternalConnector.search(
                SearchParam(
                    tenantId = tenantId,
                    ids = chunkedLinkIds.mapToSet { SearchableId.fromCanonicalId(it) },
                    max = chunkedLinkIds.size,
                )
            ).results
        }.associateBy { it.id.toCanonicalId() }
        // Every requested id gets an entry, and it is true only when a hit with that canonical id
        // came back. An empty set sends no request and gives an empty map.
        return linkIds.associateWith { resultsById[it] != null }
    }

    /*
    Each result is returned together with its parent element, if it has one.
    The unique parent ids are collected first, then the results for all parent ids are fetched at once.
     */
    private fun SearchResponse.toResponseDto(tenantId: TenantId): SearchResponseDto {
        // toSet merges parents shared by several hits, so each parent id is requested once.
        val parentIds = results.mapNotNull { it.parentId }.toSet()
        // When no hit has a parent, no second search is sent.
        val parentInfo = if (parentIds.isNotEmpty()) {
            searchServiceInternalConnector.search(
                SearchParam(
                    tenantId = tenantId,
                    ids = parentIds,
                )
            ).results.associateBy { it.id.toCanonicalId() }
        } else {
            emptyMap()
        }
        return SearchResponseDto(
            totalCount = totalCount,
            results = results.map {
                // The parent stays null when the hit has no parentId or when the parent search
                // returned no hit for that id; the hit itself is still returned.
                val parent = it.parentId
                    ?.toCanonicalId()
                    ?.let { parentId -> parentInfo[parentId] }
                    ?.let { parentResult -> SearchResultParentDto(parentResult.id.toCanonicalId(), parentResult.name, parentResult.type) }
                SearchResultDto.toDto(it, parent)
            }
        )
    }
}
