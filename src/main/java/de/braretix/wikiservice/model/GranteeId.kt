/*
 * Wraps a grantee as its role string and converts it to a permission Role and, from there, to a
 * profile or user group id.
 */
package de.braretix.wikiservice.model

import de.braretix.permission.client.model.Role
import de.braretix.wikiservice.model.ProfileId.Companion.toProfileId
import de.braretix.wikiservice.model.UserGroupId.Companion.toUserGroupId
import java.io.Serializable

data class GranteeId(
    var granteeId: String
) : Serializable {

  override fun toString(): String {
    return granteeId
  }

  fun toRole(): Role = Role.create(granteeId)

  /**
   * Returns null unless the parsed role is a profile role carrying a numeric id.
   */
  fun toProfileId(): ProfileId? = toRole().toProfileId()

  fun toUserGroupId(): UserGroupId? = toRole().toUserGroupId()

  /**
   * Parses the role up to twice and is true when either conversion yields an id.
   */
  fun isProfileOrUserGroup(): Boolean {
    return toProfileId() != null || toUserGroupId() != null
  }

  companion object {
    /**
     * Builds the grantee from the role's string form, which toString then returns unchanged.
     */
    fun Role.toGranteeId(): GranteeId = GranteeId(this.toString())

    /**
     * Static alias named fromRole so Java callers can reach the extension above.
     */
    @JvmStatic
    @JvmName("fromRole")
    fun toGranteeId(role: Role): GranteeId = role.toGranteeId()
  }
}
