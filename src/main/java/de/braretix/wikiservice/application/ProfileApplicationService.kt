package de.braretix.wikiservice.application

import de.braretix.wikiservice.application.model.ProfileDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.ProfileStatus
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/**
 * Application service used to read information about profiles and return it to frontend services.
 */
@Service
class ProfileApplicationService @Autowired constructor(
    private val profileService: ProfileService,
    private val authorizationService: AuthorizationService,
) {

    /**
     * Get the requested profiles as [Map] containing the [ProfileId]s as keys. Personal data of profiles will
     * only be revealed if the current tenant may be read by this profile. Otherwise, only the name will be returned.
     */
    fun readByIds(profiles: Set<ProfileId>, authContext: AuthContext): Map<ProfileId, ProfileDto> {
        return authContext.tenantId
            .let { tenantId ->
                profileService.readByIds(profiles)
                    .mapValues { profile -> ProfileDto.toDto(profile.value) }
                    .mapValues {
                        // Checked once per profile against the caller's tenant; ids that the
                        // profile service does not return are simply absent from the result.
                        if (authorizationService.mayProfileReadTenant(tenantId, it.key)) {
                            it.value
                        } else {
                            // Profiles that may not read the tenant keep only their id and name
                            // and are reported as deleted, so no further personal data leaves this
                            // service for them.
                            ProfileDto(it.key, it.value.fullName, ProfileStatus.DELETED)
                        }
                    }
            }
    }
}
