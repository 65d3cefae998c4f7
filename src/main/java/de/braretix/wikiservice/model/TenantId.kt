/*
 * Tenant identifier built from a UUID or string, reporting IdType.TENANT.
 */
package de.braretix.wikiservice.model

import java.util.UUID

class TenantId : AbstractId {
    constructor(id: UUID) : super(id)
    constructor(id: String) : super(id)

    override fun type(): IdType {
        return IdType.TENANT
    }
}
