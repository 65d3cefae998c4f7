/*
 * Holds all fields of a searchable document for a full index write, tagged "fullIndex", and can
 * split itself into a metadata part and a content part. Besides id, only name, app, type and both
 * dates lack defaults; every other field is null, false, empty or derived.
 */
package de.braretix.search.shared.model

import java.time.Instant

/**
 * nameSort defaults to name when omitted, e.g. name "Report" gives nameSort "Report"; copy(name =
 * "X") keeps the old nameSort, because a data class copy defaults each parameter to its current
 * value.
 */
data class JustSocialFullUpdateSolrDocument(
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
    val content: String? = null,
    val parentId: SearchableId? = null,
    val tags: List<String>? = null,
    val searchableFields: Map<String, List<String>> = mapOf(),
    val additionalFields: Map<String, List<String>> = mapOf(),
) : JustSocialSolrDocument {
    override val indexType: String
        get() = INDEX_TYPE

    /**
     * Copies every field except content, so metadata can be updated
     * without resending the possibly large content.
     */
    fun toMetadataAtomicUpdateSolrDocument(): JustSocialMetadataAtomicUpdateSolrDocument {
        // A field added to this class reaches the metadata document only if it is also passed
        // here; content is the single field not passed.
        return JustSocialMetadataAtomicUpdateSolrDocument(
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
            parentId = parentId,
            tags = tags,
            searchableFields = searchableFields,
            additionalFields = additionalFields,
        )
    }

    /**
     * Counterpart to the metadata copy: carries only id and content, so both halves together cover
     * everything.
     */
    fun toContentAtomicUpdateSolrDocument(): JustSocialContentAtomicUpdateSolrDocument {
        // A null content is passed through as null.
        return JustSocialContentAtomicUpdateSolrDocument(
            id = id,
            content = content
        )
    }

    companion object {
        const val INDEX_TYPE = "fullIndex"
    }
}
