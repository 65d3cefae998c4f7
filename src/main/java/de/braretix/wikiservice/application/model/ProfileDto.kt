/*
 * Maps a business Profile to its API view. The status is derived from the whole profile by
 * ProfileStatus.fromProfile.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.Profile
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.ProfileStatus

/**
 * The public view of a profile.
 */
data class ProfileDto(
    val profileId: ProfileId,
    val fullName: String,
    val status: ProfileStatus,
    val imageUrl: String = "",
) {
    companion object {
        fun toDto(profile: Profile) =
            ProfileDto(profile.id, profile.fullName, ProfileStatus.fromProfile(profile), profile.imageUrl)
    }
}
