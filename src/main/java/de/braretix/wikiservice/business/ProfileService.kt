/*
 * Reads and writes profiles through ProfileRepository, converting between Profile and DbProfile on
 * every call and keying by the raw id inside ProfileId.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.business.exceptions.NotFoundException
import de.braretix.wikiservice.business.model.Profile
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.persistence.ProfileRepository
import de.braretix.wikiservice.persistence.model.DbProfile.Companion.toDbProfile
import de.braretix.wikiservice.persistence.model.DbProfile.Companion.toProfile
import de.braretix.wikiservice.util.mapToSet
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Profiles as received from the profile topic.
 */
@Service
class ProfileService(private val profileRepository: ProfileRepository) {

    /**
     * Returns null rather than throwing when no row exists; getById turns that null into a
     * NotFoundException.
     */
    fun findById(id: ProfileId): Profile? = profileRepository.findById(id.id).map { it.toProfile() }.orElse(null)

    fun getById(id: ProfileId): Profile = findById(id) ?: throw NotFoundException("Profile $id not found")

    /**
     * Ids without a stored profile are left out of the map.
     */
    fun readByIds(ids: Set<ProfileId>): Map<ProfileId, Profile> =
        profileRepository.findAllById(ids.mapToSet { it.id }).map { it.toProfile() }.associateBy { it.id }

    @Transactional
    fun save(profile: Profile) {
        // This goes through the repository's save, so a profile with a stored id replaces the
        // stored row.
        profileRepository.save(profile.toDbProfile())
    }

    @Transactional
    fun deleteById(id: ProfileId) {
        // Joins the caller's transaction if there is one, otherwise opens its own.
        profileRepository.deleteById(id.id)
    }
}
