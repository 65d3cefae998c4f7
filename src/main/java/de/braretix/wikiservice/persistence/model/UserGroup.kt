package de.braretix.wikiservice.persistence.model

import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.UserGroupId
import jakarta.persistence.AttributeOverride
import jakarta.persistence.Column
import jakarta.persistence.Embedded
import jakarta.persistence.EmbeddedId
import jakarta.persistence.Entity

/**
 * JPA entity for a tenant's user group. The embedded tenant id's "id" field is stored in the
 * tenantId column; JSON exposes the key as "groupId" and the flag as "isAllTenantUsersGroup".
 */
@Entity
data class UserGroup(
        @EmbeddedId @get:JsonProperty("groupId") var id: UserGroupId,
        var name: String,
        @Embedded
        @AttributeOverride(name = "id", column = Column(name = "tenantId"))
        var tenantId: TenantId,
        @get:JsonProperty("isAllTenantUsersGroup")
        var isAllTenantUsersGroup: Boolean,
) : AuditModel()
