package de.braretix.search.shared.model

/**
 * Id of any searchable item, e.g. "WIKI_ARTICLE,<uuid>"; the type is a [SearchType] name.
 */
class SearchableId(val id: String, override val type: String) : AnyId() {
    override val value: String
        get() = id

    companion object {
        /**
         * The type is taken from the prefix itself, so the type check in Id always passes and any
         * prefix is accepted.
         */
        fun fromCanonicalId(canonicalId: String): SearchableId =
            Id.fromCanonicalId(canonicalId) { value -> SearchableId(value, canonicalId.substringBefore(',')) }
    }
}
