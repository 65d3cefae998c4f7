package de.braretix.wikiservice.model

import de.braretix.permission.client.model.Role
import java.io.Serializable
import java.util.UUID

/**
 * Id of a permission client user group.
 */
data class UserGroupId(var id: UUID) : Serializable {

    override fun toString(): String {
        // Rendered as "USER_GROUP,<uuid>", the same prefix-comma form the String constructor
        // parses back through Role.create.
        return "USER_GROUP,$id"
    }

    /**
     * Converts this id to the equivalent permission role.
     */
    fun toRole(): Role {
        return Role.userGroupRole(id)
    }

    /**
     * Converts this id to the equivalent permission grantee id.
     */
    fun toGranteeId(): GranteeId {
        return GranteeId.toGranteeId(this.toRole())
    }

    companion object {
        /**
         * Gets this id as user group id, if it is of this type.
         */
        fun Role.toUserGroupId(): UserGroupId? {
            return if (this.isUserGroupRole()) {
                // Only reached for user group roles, so get() is expected to find a value.
                UserGroupId(this.userGroupId.get())
            } else {
                null
            }
        }
    }

    /**
     * Parses a role string; throws IllegalStateException when it does not denote a user group
     * role.
     */
    constructor(id: String) : this(
        Role.create(id).toUserGroupId()?.id
            ?: throw IllegalStateException("Required value was null.")
    )
}
