/*
 * Carries only an id and optional content, so content can be updated by itself; every instance
 * reports the index type "contentUpdate".
 */
package de.braretix.search.shared.model

data class JustSocialContentAtomicUpdateSolrDocument(
        override val id: SearchableId,
        val content: String? = null
) : JustSocialSolrDocument {
    override val indexType: String
        get() = INDEX_TYPE

    companion object {
        const val INDEX_TYPE = "contentUpdate"
    }
}
