/*
 * Coordinates wiki permission reads and writes between the authorization checks, the permission
 * store and the profile and user group lookups, returning permission DTOs enriched with grantee
 * details. Public entry points first check the caller's rights on the AuthContext. Writes then go
 * through setPermissions, which validates grantee ids and checks read access for newly added
 * grantees before passing a type-to-grantees map to PermissionService. Every result passes through
 * toPermissionDtos, which resolves each grantee to a group or profile view.
 */
package de.braretix.wikiservice.application

import de.braretix.wikiservice.application.model.Grantee
import de.braretix.wikiservice.application.model.GroupGranteeDto
import de.braretix.wikiservice.application.model.PermissionDto
import de.braretix.wikiservice.application.model.ProfileDto
import de.braretix.wikiservice.application.model.ProfileGranteeDto
import de.braretix.wikiservice.application.model.UpdatePermissionItemDto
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

@Service
class PermissionApplicationService(
    private val wikiService: WikiService,
    private val permissionService: PermissionService,
    private val profileService: ProfileService,
    private val userGroupService: UserGroupService,
    private val authorizationService: AuthorizationService,
) {

    fun republishPermissions() {
        permissionService.republishPermissions()
    }

    fun setPermissionsForWikiCreation(
        wikiId: WikiId,
        granteeId: GranteeId,
        authContext: AuthContext,
    ): List<PermissionDto> {
        authContext.checkCreateWiki()
        // The creating grantee becomes MANAGER through the same path as a manual update, so the
        // same id validation and grantee read checks apply.
        return setPermissions(wikiId, mapOf(granteeId to PermissionType.MANAGER), authContext)
    }

    private fun setPermissions(
        wikiId: WikiId,
        newPermissions: Map<GranteeId, PermissionType>,
        authContext: AuthContext,
    ): List<PermissionDto> {
        val newProfiles = newPermissions.keys.mapNotNull { it.toProfileId() }.toSet()
        val newUserGroups = newPermissions.keys.mapNotNull { it.toUserGroupId() }.toSet()
        // Map keys are already distinct, so a mismatch means two ids collapse to the same profile
        // or group id, or an id converts to neither or to both. For example, 3 keys yielding only
        // 2 distinct converted ids throws here.
        if (newPermissions.size != newProfiles.size + newUserGroups.size) {
            throw DuplicateGranteeIdException()
        }

        val wikiToUpdate = wikiService.read(wikiId)
        val wikiPermissions = toPermissionDtos(permissionService.getPermissionsByWikiId(wikiId))
            .values
            .toList()
        val currentProfileIds = wikiPermissions.mapNotNull { it.grantee.id.toProfileId() }.toSet()
        val currentUserGroups = wikiPermissions.mapNotNull { it.grantee.id.toUserGroupId() }.toSet()

        // Only grantees not yet on the wiki need the caller's read check; existing grantees can be
        // kept or retyped without it.
        val addedProfiles = newProfiles - currentProfileIds
        val addedUserGroups = newUserGroups - currentUserGroups
        if (addedProfiles.isNotEmpty()) {
            authorizationService.checkReadProfiles(addedProfiles, authContext.user)
            addedProfiles.forEach { profileId ->
                authorizationService.checkIfProfileMayReadTenant(wikiToUpdate.tenantId, profileId)
            }
        }
        if (addedUserGroups.isNotEmpty()) {
            authorizationService.checkReadUserGroups(addedUserGroups, authContext.user)
        }

        // Inverts grantee→type into type→grantees, e.g. {a:MANAGER, b:T, c:MANAGER} becomes
        // {MANAGER:[a,c], T:[b]}.
        val permissionMap = newPermissions.entries.groupBy(
            { (_, permissionType) -> permissionType },
            { (granteeId, _) -> granteeId })
        return toPermissionDtos(permissionService.setPermissions(wikiId, permissionMap)).values.toList()
    }

    private fun toPermissionDtos(permissions: Collection<Permission>): Map<PermissionId, PermissionDto> {
        // Profiles and groups are fetched in one batch each and then looked up by id, rather than
        // queried per permission.
        val profiles = profileService
            .readByIds(permissions.mapNotNull { it.granteeId.toProfileId() }.toSet())
            .mapValues { ProfileDto.toDto(it.value) }
        val userGroups = userGroupService
            .readByIds(permissions.mapNotNull { it.granteeId.toUserGroupId() }.toSet())
        return permissions.associateBy({ it.id }, {
            val profile = profiles[it.granteeId.toProfileId()]
            val userGroup = userGroups[it.granteeId.toUserGroupId()]
            // The exception is thrown from inside the lazy message block, so callers see
            // NoGranteeException rather than IllegalArgumentException.
            require(profile != null || userGroup != null) { throw NoGranteeException(it.id) }

            // If an id resolves to both a group and a profile, the group view wins.
            val grantee: Grantee = if (userGroup != null) {
                GroupGranteeDto(it.granteeId, userGroup.name, userGroup.isAllTenantUsersGroup)
            } else {
                // The require above does not smart-cast profile to non-null, so this explicit
                // check is needed before its fields are read.
                if (profile == null) {
                    throw NoGranteeException(it.id)
                }
                ProfileGranteeDto(
                    it.granteeId,
                    profile.fullName,
                    profile.imageUrl.replace("/original/", "/small/"),
                    profile.status,
                )
            }
            PermissionDto.toDto(it, grantee)
        })
    }

    fun getWikiPermissions(wikiId: WikiId, authContext: AuthContext): List<PermissionDto> {
        authContext.checkManageWiki(wikiId)
        return toPermissionDtos(permissionService.getPermissionsByWikiId(wikiId)).values.toList()
    }

    fun setWikiPermissions(
        wikiId: WikiId,
        updatedPermissions: List<UpdatePermissionItemDto>,
        authContext: AuthContext,
    ): List<PermissionDto> {
        authContext.checkManageWiki(wikiId)
        // associateBy keeps the last item for a repeated granteeId, so duplicate request entries
        // collapse silently and never reach the duplicate check.
        val newPermissions = updatedPermissions.associateBy({ it.granteeId }, { it.type })
        return setPermissions(wikiId, newPermissions, authContext)
    }

    /**
     * Permissions only of the wikis the user manages; the others are absent and resolve to null.
     */
    fun getPermissionsForWikis(wikiIds: List<WikiId>, authContext: AuthContext): Map<WikiId, List<PermissionDto>> {
        // Keeps only the ids for which mayManageWikis returned true; repeated ids in the input
        // collapse through toSet.
        val managed = authorizationService.mayManageWikis(wikiIds.toSet(), authContext.user).filterValues { it }.keys
        val permissions = toPermissionDtos(permissionService.getPermissionsByWikiIds(managed).values.flatten()).values
        // A managed wiki with no permissions maps to an empty list. The filter scans all
        // permissions once per wiki.
        return managed.associateWith { wikiId -> permissions.filter { it.wikiId == wikiId } }
    }
}
