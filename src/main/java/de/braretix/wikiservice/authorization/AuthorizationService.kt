/*
 * Answers authorization questions about wikis, tenants, profiles and user groups. Each id is
 * turned into a permission role, and the remote connector is asked about all of them in one
 * batched call. The public may* and check* methods build an id-to-role map. The private hasRoles
 * then sends the distinct roles along with the caller's role and maps each answer back to its id.
 * Boolean variants count only OK as allowed, while the check* variants throw NotAllowedException
 * instead. filterUsersMayReadWiki works the other way round: it fetches each user's roles and
 * matches them locally against the roles that may read the wiki.
 */
package de.braretix.wikiservice.authorization

import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.CoreApp
import de.braretix.permission.client.model.Role
import de.braretix.permission.client.rest.PermissionRequestConnector
import de.braretix.wikiservice.authorization.model.PermissionAction
import de.braretix.wikiservice.business.ConfigService
import de.braretix.wikiservice.business.PermissionService
import de.braretix.wikiservice.business.exceptions.NotAllowedException
import de.braretix.wikiservice.model.AbstractId
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.UserGroupId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.WikiRepository
import de.braretix.wikiservice.persistence.model.DbWiki
import java.util.UUID
import kotlin.jvm.optionals.getOrNull
import org.springframework.stereotype.Service

@Service("AuthorizationService")
class AuthorizationService(
    private val permissionRequestConnector: PermissionRequestConnector,
    private val permissionService: PermissionService,
    private val configService: ConfigService,
    private val wikiRepository: WikiRepository
) {
    fun mayReadWikis(wikiIds: Set<WikiId>, user: ProfileId): Map<WikiId, Boolean> =
        mayPerformAction(wikiIds, PermissionAction.READ, user)

    fun mayWriteWikis(wikiIds: Set<WikiId>, user: ProfileId): Map<WikiId, Boolean> =
        mayPerformAction(wikiIds, PermissionAction.WRITE, user)

    fun mayWriteWiki(wikiId: WikiId, user: ProfileId): Boolean =
        mayPerformAction(setOf(wikiId), PermissionAction.WRITE, user).getOrDefault(wikiId, false)

    fun filterUsersMayReadWiki(wikiId: WikiId, users: Set<ProfileId>): Set<ProfileId> {
        if (users.isEmpty()) {
            return emptySet()
        }
        // A missing wiki, or a wiki without a tenant, yields no readers rather than an error.
        val wiki: DbWiki = wikiRepository.findById(wikiId.id).getOrNull() ?: return emptySet()
        val tenantId: UUID = wiki.tenantId ?: return emptySet()
        val tenantManagerRole: Role = Role.manager(TenantId(tenantId).toString())
        // grantees of the wiki plus superadmins and the tenant's managers
        val wikiReadableRoles: Set<Role> = permissionService.getPermissionsByWikiId(wikiId).mapTo(LinkedHashSet()) {
            it.granteeId.toRole()
        } + setOf(Role.SUPERADMIN, tenantManagerRole)
        // All users' roles come from one lookup. A user absent from the result gets an empty set
        // and is therefore filtered out; LinkedHashSet keeps the caller's order.
        val userRoles: Map<ProfileId, Set<Role>> = getUserRoles(users)
        return users.filterTo(LinkedHashSet()) { user ->
            (userRoles[user] ?: emptySet()).any { it in wikiReadableRoles }
        }
    }

    /**
     * The tenant's config decides which action is required. For example, WRITER means the user
     * needs WRITE on each wiki to read its article version history.
     */
    fun mayReadArticleVersionHistory(
        wikiIds: Set<WikiId>,
        user: ProfileId,
        tenantId: TenantId
    ): Map<WikiId, Boolean> = mayPerformAction(
        wikiIds,
        when (configService.getMayReadArticleVersionHistoryPermission(tenantId)) {
            PermissionType.READER -> PermissionAction.READ
            PermissionType.WRITER -> PermissionAction.WRITE
            PermissionType.MANAGER -> PermissionAction.MANAGE
        },
        user
    )

    fun mayManageWikis(wikiIds: Set<WikiId>, user: ProfileId): Map<WikiId, Boolean> =
        mayPerformAction(wikiIds, PermissionAction.MANAGE, user)

    fun mayManageWiki(wikiId: WikiId, user: ProfileId): Boolean =
        mayManageWikis(setOf(wikiId), user).getOrDefault(wikiId, false)

    /**
     * Tenant ids go through the same item-role path as wiki ids, so this checks the MANAGE item
     * role on each tenant id.
     */
    fun mayTenantManageWikis(tenantIds: Set<TenantId>, user: ProfileId): Map<TenantId, Boolean> =
        mayPerformAction(tenantIds, PermissionAction.MANAGE, user)

    private fun <ID : AbstractId> mayPerformAction(
        ids: Set<ID>,
        permissionAction: PermissionAction,
        user: ProfileId
    ): Map<ID, Boolean> {
        // Every id gets its own item role built from the action name and the id string.
        val roles: Map<ID, Role> = ids.associateWith { permissionRole(it, permissionAction) }
        // Any result other than OK, including NOT_FOUND, becomes false.
        return hasRoles(roles, user).mapValues { it.value == AuthorizationResult.OK }
    }

    fun isMemberOfTenant(profileId: ProfileId, tenantId: TenantId): Boolean {
        // The map is keyed by profileId only to reuse the map-based hasRoles; a null lookup falls
        // back to NOT_ALLOWED.
        val result = hasRoles(mapOf(profileId to Role.create(tenantId.toString())), profileId)[profileId]
                ?: AuthorizationResult.NOT_ALLOWED
        return result == AuthorizationResult.OK
    }

    fun <ID> hasRoles(rolesToCheck: Map<ID, Role>, profile: ProfileId): Map<ID, AuthorizationResult> =
        hasRoles(rolesToCheck, profile.toRole())

    private fun <ID> hasRoles(
        rolesToCheck: Map<ID, Role>,
        profileOrUserGroupRole: Role
    ): Map<ID, AuthorizationResult> {
        // An empty request returns at once without calling the connector.
        if (rolesToCheck.isEmpty()) {
            return emptyMap()
        }
        // The roles are deduplicated with toSet before sending, so ids that share a role are asked
        // about only once.
        val authResults: Map<Role, AuthorizationResult> =
            permissionRequestConnector.hasRoles(rolesToCheck.values.toSet(), setOf(profileOrUserGroupRole))
        return rolesToCheck.mapValues {
            // A role the connector did not answer counts as NOT_FOUND, which every caller here
            // treats as not allowed.
            authResults[it.value] ?: AuthorizationResult.NOT_FOUND
        }
    }

    fun checkReadProfiles(profiles: Set<ProfileId>, user: ProfileId) {
        val rolesToCheck: Map<ProfileId, Role> = profiles.associateWith { Role.read(it.toString()) }
        // This is all-or-nothing: one non-OK profile rejects the whole set, while an empty set
        // passes because there is no result to fail.
        if (hasRoles(rolesToCheck, user).values.any { it != AuthorizationResult.OK }) {
            throw NotAllowedException("$user is not allowed to read at least one of the profiles $profiles")
        }
    }

    fun checkReadUserGroups(userGroupIds: Set<UserGroupId>, user: ProfileId) {
        val rolesToCheck: Map<UserGroupId, Role> = userGroupIds.associateWith { Role.read(it.toString()) }
        // This follows the same rule as checkReadProfiles, so a single unreadable group rejects
        // the whole set.
        if (hasRoles(rolesToCheck, user).values.any { it != AuthorizationResult.OK }) {
            throw NotAllowedException("$user is not allowed to read at least one of the user groups $userGroupIds")
        }
    }

    fun checkIfProfileMayReadTenant(tenant: TenantId, profile: ProfileId) {
        checkIfMayReadTenant(tenant, profile.toRole())
    }

    fun mayProfileReadTenant(tenant: TenantId, profile: ProfileId): Boolean =
        mayReadTenant(tenant, profile.toRole())

    private fun checkIfMayReadTenant(tenant: TenantId, role: Role) {
        if (!mayReadTenant(tenant, role)) {
            throw NotAllowedException("${role.asString()} has not the right READ@$tenant")
        }
    }

    /**
     * Tenant reading is checked against the dedicated tenantRead role rather than an item role.
     */
    private fun mayReadTenant(tenant: TenantId, role: Role): Boolean {
        val result: Map<TenantId, AuthorizationResult> =
            hasRoles(mapOf(tenant to Role.tenantRead(tenant.id)), role)
        return result[tenant] == AuthorizationResult.OK
    }

    fun getUserRoles(user: ProfileId): Set<Role> {
        return permissionRequestConnector.searchRoles(user.toRole());
    }

    fun getUserRoles(users: Set<ProfileId>): Map<ProfileId, Set<Role>> {
        if (users.isEmpty()) {
            return emptyMap()
        }
        // The connector is searched once for every user's role, and the results are keyed by role.
        // Each user is then looked up through the same toRole conversion.
        val rolesByPrincipal = permissionRequestConnector.searchRoles(users.mapTo(LinkedHashSet()) { it.toRole() }).asMap()
        return users.associateWith { user -> rolesByPrincipal[user.toRole()]?.toSet() ?: emptySet() }
    }

    private fun permissionRole(id: AbstractId, permissionAction: PermissionAction): Role =
        Role.itemRole(permissionAction.name, id.toString())

    fun mayCreateWiki(profile: ProfileId, tenant: TenantId): Boolean {
        // Creating a wiki requires write access to the WIKI core app within the tenant, not a
        // permission on any existing wiki.
        val roles: Map<TenantId, Role> = mapOf(tenant to Role.writeApp(CoreApp.WIKI, tenant.id))
        val result = hasRoles(roles, profile)
        return result[tenant] == AuthorizationResult.OK
    }
}
