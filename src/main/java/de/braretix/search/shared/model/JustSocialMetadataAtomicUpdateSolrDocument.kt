/*
 * Holds the fields sent to Solr for an atomic metadata update of a searchable item, without any
 * content text. It implements JustSocialSolrDocument and reports the "metadataUpdate" index type,
 * which Jackson reads to choose this class when it deserializes polymorphic JSON. nameSort
 * defaults to name unless it is given.
 */
package de.braretix.search.shared.model

import java.time.Instant

/**
 * Simple document bean for solr metadata update.
 */
data class JustSocialMetadataAtomicUpdateSolrDocument(
    override val id: SearchableId,
    val name: String,
    val app: JustApp,
    val type: SearchType,
    val modifiedDate: Instant,
    val publicationDate: Instant,
    val tenantId: TenantId? = null,
    val visibleByParentId: SearchableId? = null,
    val visibilityRestricted: Boolean = false,
    val visibleForRoles: Set<String>? = null,
    val restrictedVisibleForRoles: Set<String>? = null,
    val nameSort: String = name,
    val parentId: SearchableId? = null,
    val tags: List<String>? = null,
    val searchableFields: Map<String, List<String>> = emptyMap(),
    val additionalFields: Map<String, List<String>> = emptyMap(),
) : JustSocialSolrDocument {

    /**
     * Copies all sixteen fields unchanged and adds the given content, which may be null, to build
     * a full-update document.
     */
    fun toFullUpdateSolrDocument(content: String?) = JustSocialFullUpdateSolrDocument(
        id = id,
        name = name,
        app = app,
        type = type,
        modifiedDate = modifiedDate,
        publicationDate = publicationDate,
        tenantId = tenantId,
        visibleByParentId = visibleByParentId,
        visibilityRestricted = visibilityRestricted,
        visibleForRoles = visibleForRoles,
        restrictedVisibleForRoles = restrictedVisibleForRoles,
        nameSort = nameSort,
        content = content,
        parentId = parentId,
        tags = tags,
        searchableFields = searchableFields,
        additionalFields = additionalFields,
    )

    override val indexType: String
        get() = INDEX_TYPE

    companion object {
        /**
         * The JsonSubTypes entry on JustSocialSolrDocument reuses this constant, so the serialized
         * name and indexType cannot drift apart.
         */
        const val INDEX_TYPE = "metadataUpdate"
    }
}
