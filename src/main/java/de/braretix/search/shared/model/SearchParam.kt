package de.braretix.search.shared.model

import java.util.Date

/**
 * Search request to the search service. Null filters match everything; without [profileId] no
 * visibility filter applies. [max], when set, replaces [size] as the page size.
 */
data class SearchParam(
    val tenantId: TenantId,
    val profileId: ProfileId? = null,
    val apps: Set<JustApp>? = null,
    val type: Set<SearchType>? = null,
    val q: String? = null,
    val ids: Set<SearchableId>? = null,
    val max: Int? = null,
    val isSearch: Boolean = false,
    val offset: Int = 0,
    val size: Int = DEFAULT_SIZE,
    val sortBy: SortBy? = null,
    val sortDirection: SortDirection? = null,
    val lastUpdateSeen: Date? = null,
) {
    companion object {
        /**
         * The page size used when the request does not set size.
         */
        const val DEFAULT_SIZE = 20
    }
}
