/*
 * Derives a single status from a profile's deleted, active and blocked flags.
 */
package de.braretix.wikiservice.model

import de.braretix.wikiservice.business.model.Profile

enum class ProfileStatus {
  ACTIVE, INACTIVE, BLOCKED, INACTIVE_BLOCKED, DELETED;

  companion object {
    /**
     * Checks run in priority order and deleted wins over everything else; for example, an
     * inactive, blocked profile that is not deleted gives INACTIVE_BLOCKED, not INACTIVE.
     */
    fun fromProfile(profile: Profile): ProfileStatus {
      if (profile.deleted) return DELETED
      if (!profile.active && profile.blocked) return INACTIVE_BLOCKED
      if (!profile.active) return INACTIVE
      if (profile.blocked) return BLOCKED
      return ACTIVE
    }
  }
}
