/*
 * Tenant id wrapping a UUID, written "TENANT,<uuid>"; parsing rejects another prefix or a
 * malformed UUID.
 */
package de.braretix.search.shared.model

import java.util.UUID

class TenantId(override val value: UUID) : AnyId() {
    override val type: String
        get() = "TENANT"

    companion object {
        fun fromCanonicalId(canonicalId: String): TenantId = Id.fromCanonicalId(canonicalId) { value ->
            TenantId(UUID.fromString(value))
        }
    }
}
