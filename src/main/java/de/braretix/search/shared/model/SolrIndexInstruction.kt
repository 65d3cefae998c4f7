package de.braretix.search.shared.model

/**
 * Message on the index queue topic: index (FULL, METADATA, CONTENT) the [ids], or REINDEX all
 * items of [types], optionally of one tenant.
 */
data class SolrIndexInstruction(
    val indexType: SolrIndexType,
    val types: Set<SearchType>,
    val ids: List<SearchableId> = emptyList(),
    val tenantId: TenantId? = null,
)
