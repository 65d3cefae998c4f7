// Stand-in for the maker's permission client library (de.braretix.permission.client), which no registry serves.
package de.braretix.permission.client.model

import java.util.Optional
import java.util.UUID

/**
 * A principal or a right, held as its string form. Principals are `PROFILE,<id>`, `USER_GROUP,<uuid>`,
 * `TENANT,<uuid>` and `SUPERADMIN`; rights are `<ACTION>@<ITEM>`, e.g. `READ@WIKI_WIKI,<uuid>`.
 */
class Role private constructor(private val value: String) {

    fun asString(): String = value

    fun isProfileRole(): Boolean = PROFILE.matches(value)

    fun isUserGroupRole(): Boolean = USER_GROUP.matches(value)

    val isTenantRole: Boolean
        get() = TENANT.matches(value) || value.startsWith("READ@TENANT,")

    val userGroupId: Optional<UUID>
        get() = Optional.ofNullable(USER_GROUP.matchEntire(value)?.let { UUID.fromString(it.groupValues[1]) })

    override fun equals(other: Any?): Boolean = other is Role && other.value == value

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value

    companion object {
        private val PROFILE = Regex("PROFILE,(-?\\d+)")
        private val USER_GROUP = Regex("USER_GROUP,([0-9a-fA-F-]{36})")
        private val TENANT = Regex("TENANT,([0-9a-fA-F-]{36})")

        @JvmField
        val SUPERADMIN = Role("SUPERADMIN")

        @JvmStatic
        fun create(role: String): Role = Role(role.trim())

        @JvmStatic
        fun profileRole(id: Long): Role = Role("PROFILE,$id")

        @JvmStatic
        fun userGroupRole(id: UUID): Role = Role("USER_GROUP,$id")

        @JvmStatic
        fun itemRole(action: String, itemId: String): Role = Role("$action@$itemId")

        @JvmStatic
        fun manager(itemId: String): Role = itemRole("MANAGER", itemId)

        @JvmStatic
        fun read(itemId: String): Role = itemRole("READ", itemId)

        @JvmStatic
        fun tenantRead(tenant: UUID): Role = read("TENANT,$tenant")

        @JvmStatic
        fun writeApp(app: CoreApp, tenant: UUID): Role = itemRole("WRITE", "APP_${app.name}@TENANT,$tenant")
    }
}
