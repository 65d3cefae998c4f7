/*
 * Provides two export paths. exportArticles queries the search service for wiki articles as seen
 * by the calling profile, newest modification first, and maps each hit to an ArticleExportDto.
 * exportProsemirror first checks read access on every wiki holding a requested article and only
 * then returns article contents keyed by id, rendered against the tenant's base URL. Tenant and
 * user ids are rewrapped into the search library's own id types.
 */
package de.braretix.wikiservice.application

import de.braretix.search.shared.SearchServiceInternalConnector
import de.braretix.search.shared.model.ProfileId
import de.braretix.search.shared.model.SearchParam
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SortBy
import de.braretix.search.shared.model.SortDirection
import de.braretix.search.shared.model.TenantId
import de.braretix.wikiservice.application.model.ArticleExportDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.business.AdminService
import de.braretix.wikiservice.business.ArticleService
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.util.getDefaultSize

import java.time.Instant
import java.util.Date
import java.util.LinkedHashSet

import org.springframework.stereotype.Service

@Service
class ExportApplicationService(
    private val searchServiceInternalConnector: SearchServiceInternalConnector,
    private val articleService: ArticleService,
    private val adminService: AdminService,
) {

    /**
     * offset and limit are passed unchanged as search paging. A null modifiedAfter leaves
     * lastUpdateSeen unset; otherwise it is converted to a Date.
     */
    fun exportArticles(
        modifiedAfter: Instant?,
        offset: Int,
        limit: Int,
        authContext: AuthContext
    ): List<ArticleExportDto> {
        // TenantId and ProfileId here are the search library's types, built from the raw ids in
        // the AuthContext.
        return searchServiceInternalConnector.search(
            SearchParam(
                tenantId = TenantId(authContext.tenantId.id),
                profileId = ProfileId(authContext.user.id),
                isSearch = true,
                type = setOf(SearchType.WIKI_ARTICLE),
                offset = offset,
                size = limit,
                sortBy = SortBy.MODIFY_DATE,
                sortDirection = SortDirection.DESC,
                lastUpdateSeen = modifiedAfter?.let { Date.from(it) }
            )
        ).results.map { ArticleExportDto.fromSearchResult(it) }
    }

    fun exportProsemirror(articleIds: List<ArticleId>, authContext: AuthContext): Map<ArticleId, String> {
        // Each article maps to a wiki id, which is collected into an order-keeping set so that
        // every wiki is checked once.
        val baseURL = adminService.getTenantBaseURL(authContext.tenantId)
        // only allow export from wikis that are readable by this user
        val wikiIds = articleService.findWikiIdsForArticles(articleIds).let { pairs ->
            pairs.mapTo(LinkedHashSet(pairs.getDefaultSize())) { WikiId(it.second) }
        }
        // The read check covers all affected wikis before exportArticles is called.
        authContext.checkReadWikis(wikiIds)
        return articleService.exportArticles(articleIds, baseURL)
    }

}
