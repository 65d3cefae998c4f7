/*
 * Numeric profile identifier that converts to and from a permission Role.
 */
package de.braretix.wikiservice.model

import de.braretix.permission.client.model.Role
import de.braretix.wikiservice.model.GranteeId.Companion.toGranteeId
import de.braretix.wikiservice.util.parseLongId
import java.io.Serializable

data class ProfileId(
    var id: Long
) : Serializable {

  /**
   * Parses a role string; checkNotNull throws IllegalStateException when the conversion yields
   * null.
   */
  constructor(id: String) : this(
      checkNotNull(Role.create(id).toProfileId()).id
  )

  fun toRole(): Role = Role.profileRole(id)

  fun toGranteeId(): GranteeId = toRole().toGranteeId()

  /**
   * Textual form is PROFILE followed by a comma and the id, for example PROFILE,42 for id 42.
   */
  override fun toString(): String = "PROFILE,$id"

  companion object {
    /**
     * Returns null for non-profile roles or when parseLongId finds no number.
     */
    fun Role.toProfileId(): ProfileId? {
      if (this.isProfileRole()) {
        return parseLongId(this.asString())?.let { ProfileId(it) }
      }
      return null
    }
  }
}
