package de.braretix.search.shared.model

/**
 * Parses canonical ids of the form "<TYPE>,<value>".
 */
object Id {
    /**
     * Splits at the first comma, builds the id from the value part and checks that its type equals
     * the prefix.
     */
    fun <ID : AnyId> fromCanonicalId(canonicalId: String, creator: (String) -> ID): ID {
        // Without a comma the type is "", and the require below rejects it.
        val type = canonicalId.substringBefore(',', "")
        require(type.isNotEmpty()) { "Not a canonical id: $canonicalId" }
        // The value is everything after the first comma, so "WIKI_ARTICLE,a,b" has the value
        // "a,b".
        return creator(canonicalId.substringAfter(',')).also {
            // The created id must report the same type as the prefix; otherwise an
            // IllegalArgumentException is thrown.
            require(it.type == type) { "Expected type ${it.type} in canonical id $canonicalId" }
        }
    }
}
