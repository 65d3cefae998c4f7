package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater

import de.braretix.wikiservice.application.model.GroupGranteeDto
import de.braretix.wikiservice.application.model.PermissionDto
import de.braretix.wikiservice.application.model.ProfileDto
import de.braretix.wikiservice.application.model.ProfileGranteeDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.UpdatePermissionItemDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.business.PermissionService
import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.business.UserGroupService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.business.exceptions.DuplicateGranteeIdException
import de.braretix.wikiservice.business.exceptions.NoGranteeException
import de.braretix.wikiservice.business.model.Permission
import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.PermissionId
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.WikiId

import org.springframework.stereotype.Service

@Service("PermissionApplicationServiceForNewRestEndpoint")
class PermissionApplicationService(
    private val wikiService: WikiService,
    private val permissionService: PermissionService,
    private val profileService: ProfileService,
    private val userGroupService: UserGroupService,
    private val authorizationService: AuthorizationService,
) {
    /**
     * Creates the first permission of a wiki.
     */
    fun setPermissionsForWikiCreation(
        wikiId: WikiId,
        granteeId: GranteeId,
        authContext: AuthContext
    ): List<PermissionDto> {
        // The initial permission only needs the right to create wikis, because no manager exists
        // yet to pass a manage check.
        authContext.checkCreateWiki()

        // The creator becomes the single MANAGER.
        return setPermissions(wikiId, mapOf(granteeId to PermissionType.MANAGER), authContext)
    }

    private fun setPermissions(
        wikiId: WikiId,
        newPermissions: Map<GranteeId, PermissionType>,
        authContext: AuthContext
    ): List<PermissionDto> {
        val newProfiles = newPermissions.keys
            .mapNotNull { it.toProfileId() }
            .toSet()
        val newUserGroups = newPermissions.keys
            .mapNotNull { it.toUserGroupId() }
            .toSet()
        // A grantee id that maps to neither a profile nor a user group is not counted in either
        // set, so it also trips this check, as do two ids that map to the same profile or group.
        if (newPermissions.size != newProfiles.size + newUserGroups.size) {
            throw DuplicateGranteeIdException()
        }

        val wiki = wikiService.read(wikiId)

        val currentPermissions =
            permissionService.getPermissionsByWikiId(wikiId).toPermissionDtos().values.toList()

        val currentProfileIds = currentPermissions
            .mapNotNull { it.grantee.id.toProfileId() }
            .toSet()
        val currentUserGroups = currentPermissions
            .mapNotNull { it.grantee.id.toUserGroupId() }
            .toSet()
        // Only grantees not already on the wiki need read checks; existing grantees can be kept or
        // re-typed without them.
        val addedProfiles = newProfiles - currentProfileIds
        val addedUserGroups = newUserGroups - currentUserGroups
        if (addedProfiles.isNotEmpty()) {
            authorizationService.checkReadProfiles(addedProfiles, authContext.user)
            // Each newly added profile must itself be able to read the wiki's tenant, not just be
            // readable by the caller.
            addedProfiles.forEach { authorizationService.checkIfProfileMayReadTenant(wiki.tenantId, it) }
        }
        if (addedUserGroups.isNotEmpty()) {
            authorizationService.checkReadUserGroups(addedUserGroups, authContext.user)
        }

        // The map is inverted to type -> grantees, e.g. {a: MANAGER, b: MANAGER, c: READER}
        // becomes {MANAGER: [a, b], READER: [c]}.
        return permissionService.setPermissions(
            wikiId,
            newPermissions
                .entries
                .groupBy(
                    { it.value },
                    { it.key },
                )
        ).toPermissionDtos().values.toList()
    }

    /**
     * Profiles and user groups are loaded in one batch each instead of one lookup per permission.
     */
    private fun Collection<Permission>.toPermissionDtos(): Map<PermissionId, PermissionDto> {

        val profiles = profileService
            .readByIds(this.mapNotNull { it.granteeId.toProfileId() }.toSet())
            .mapValues { ProfileDto.toDto(it.value) }
        val userGroups = userGroupService
            .readByIds(this.mapNotNull { it.granteeId.toUserGroupId() }.toSet())

        return associate {
            val profile = profiles[it.granteeId.toProfileId()]
            val userGroup = userGroups[it.granteeId.toUserGroupId()]
            // A permission whose grantee is found in neither lookup aborts the whole conversion.
            if (profile == null && userGroup == null)
                throw NoGranteeException(it.id)
            // A grantee found as a user group is shown as a group even if it also resolves as a
            // profile. Profile images are switched from the original size to the small size by
            // path replacement.
            it.id to PermissionDto.toDto(
                it, if (userGroup != null) GroupGranteeDto(
                    it.granteeId, userGroup.name, userGroup.isAllTenantUsersGroup
                ) else if (profile != null) ProfileGranteeDto(
                    it.granteeId, profile.fullName, profile.imageUrl.replace("/original/", "/small/"), profile.status
                ) else throw NoGranteeException(it.id)
            )
        }
    }

    /**
     * Returns all permissions on a wiki.
     */
    fun getWikiPermissions(wikiId: WikiId, authContext: AuthContext): List<PermissionDto> {
        authContext.checkManageWiki(wikiId)
        return permissionService.getPermissionsByWikiId(wikiId).toPermissionDtos().values.toList()
    }

    fun setWikiPermissions(
        wikiId: WikiId,
        updatedPermissions: List<UpdatePermissionItemDto>,
        authContext: AuthContext
    ): List<PermissionDto> {
        authContext.checkManageWiki(wikiId)

        // With duplicate grantee ids the last item wins, and the map becomes smaller than the
        // request.
        val newPermissions = updatedPermissions.associate { Pair(it.granteeId, it.type) }
        return setPermissions(wikiId, newPermissions, authContext)
    }
}
