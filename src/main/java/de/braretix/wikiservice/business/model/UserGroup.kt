package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.UserGroupId

import java.time.Instant

/**
 * A tenant's user group; the timestamps are null when the group comes from Kafka.
 */
data class UserGroup(
        var id: UserGroupId,
        var name: String,
        var tenantId: TenantId,
        var isAllTenantUsersGroup: Boolean,
        val createdAt: Instant?,
        val updatedAt: Instant?,
)
