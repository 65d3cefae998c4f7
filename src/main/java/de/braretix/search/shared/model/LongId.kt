/*
 * Base for Long-valued identifiers; parsing delegates to Id.fromCanonicalId, converting its value
 * with toLong before calling creator.
 */
package de.braretix.search.shared.model

sealed class LongId : AnyId() {
    abstract override val value: Long

    companion object {
        fun <ID : LongId> fromCanonicalId(
            canonicalId: String,
            creator: (Long) -> ID,
        ): ID = Id.fromCanonicalId(canonicalId) { value ->
            creator(value.toLong())
        }
    }
}
