package de.braretix.search.shared

import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.JustSocialContentAtomicUpdateSolrDocument
import de.braretix.search.shared.model.JustSocialFullUpdateSolrDocument
import de.braretix.search.shared.model.JustSocialMetadataAtomicUpdateSolrDocument
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId

/**
 * Supplies index data for one app; the handled search types come from handlerTypes().
 */
interface SolrIndexDataLoader {
    val version: String
    fun handledApp(): JustApp
    fun handlerTypes(): List<SearchType>
    /**
     * A null tenantId is passed through as is; this interface does not say which tenants that
     * covers.
     */
    fun handleReindexForTypes(types: Set<SearchType>, tenantId: TenantId?)
    /**
     * Will load the full data for all the requested IDs.
     * @param ids list of IDs of objects to load data for
     * @param context the context in which the loading takes place
     * @return map from ID to document, or null
     */
    fun loadFullData(ids: List<SearchableId>, context: LoaderContext): Map<SearchableId, JustSocialFullUpdateSolrDocument?>?
    /**
     * Will load the metadata for all the requested IDs.
     * @param ids list of IDs of objects to load data for
     * @param context the context in which the loading takes place
     * @return map from ID to document, or null
     */
    fun loadMetaData(ids: List<SearchableId>, context: LoaderContext): Map<SearchableId, JustSocialMetadataAtomicUpdateSolrDocument?>?
    /**
     * Will load the content of objects with the given IDs.
     * @param ids list of IDs of objects to load data for
     * @param context the context in which the loading takes place
     * @return map from ID to document, or null
     */
    fun loadContentData(ids: List<SearchableId>, context: LoaderContext): Map<SearchableId, JustSocialContentAtomicUpdateSolrDocument?>?
}
