/*
 * Maps user groups between the JPA entity stored in the UserGroup table and the business
 * UserGroup. It wraps or unwraps the raw UUIDs in typed ids and carries the audit timestamps
 * across in both directions.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.business.model.UserGroup
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.UserGroupId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.util.UUID

/**
 * Database representation of a user group within a tenant.
 */
@Entity
@Table(name = "UserGroup")
data class DbUserGroup(
    @Id
    var id: UUID,

    var name: String,

    var tenantId: UUID,

    var isAllTenantUsersGroup: Boolean
) : AuditModel() {
    companion object {
        /**
         * Wraps id and tenantId in their typed ids, and passes createdAt and updatedAt from
         * AuditModel through unchanged.
         */
        fun DbUserGroup.toUserGroup(): UserGroup = UserGroup(
            UserGroupId(this.id),
            this.name,
            TenantId(this.tenantId),
            this.isAllTenantUsersGroup,
            this.createdAt,
            this.updatedAt
        )

        /**
         * The JvmName stops this plain wrapper from clashing on the JVM with the extension above,
         * which compiles to the same signature.
         */
        @JvmName("toUserGroupOf")
        fun toUserGroup(dbUserGroup: DbUserGroup) = dbUserGroup.toUserGroup()

        @JvmName("toDbUserGroupOf")
        fun toDbUserGroup(userGroup: UserGroup) = userGroup.toDbUserGroup()

        fun UserGroup.toDbUserGroup(): DbUserGroup = DbUserGroup(
            this.id.id, this.name, this.tenantId.id, this.isAllTenantUsersGroup,
        ).apply {
            // The constructor takes no timestamps, so they are copied onto the new entity after it
            // is built.
            this.createdAt = this@toDbUserGroup.createdAt
            this.updatedAt = this@toDbUserGroup.updatedAt
        }
    }
}
