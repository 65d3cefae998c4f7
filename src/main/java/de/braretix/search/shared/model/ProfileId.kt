/*
 * Long identifier of type PROFILE, parsed from a canonical id through LongId.fromCanonicalId.
 */
package de.braretix.search.shared.model

class ProfileId(override val value: Long) : LongId() {
    override val type: String
        get() = "PROFILE"

    companion object {
        fun fromCanonicalId(canonicalId: String): ProfileId = LongId.fromCanonicalId(canonicalId) { value ->
            ProfileId(value)
        }
    }
}
