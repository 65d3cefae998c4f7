/*
 * Checks whether one user may read, write, manage, create or move wiki content inside one tenant,
 * and throws NotAllowedException or NotFoundException when a check fails. Most public checks end
 * in checkWikis or check, which pair each id with a Role and resolve the roles through
 * AuthorizationService. getTenants reads each wiki's tenant through WikiService. Two Caffeine
 * caches, built with no size limit or expiry, hold role results and wiki tenants for the life of
 * the instance. checkReadArticleVersionHistory calls the service directly and skips both caches.
 */
package de.braretix.wikiservice.authorization

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.google.common.annotations.VisibleForTesting
import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.CoreApp
import de.braretix.permission.client.model.Role
import de.braretix.wikiservice.authorization.model.PermissionAction
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.business.exceptions.NotAllowedException
import de.braretix.wikiservice.business.exceptions.NotFoundException
import de.braretix.wikiservice.model.AbstractId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import org.slf4j.LoggerFactory

class AuthContext(
    val user: ProfileId,
    val tenantId: TenantId,
    private val authService: AuthorizationService,
    private val wikiService: WikiService
) {

    /**
     * Keyed by Role rather than by id, so the same role under different ids shares one result; an
     * entry stays as first loaded.
     */
    private val roleCache: Cache<Role, AuthorizationResult> = Caffeine.newBuilder().build()
    /**
     * Filled only by getTenants with each loaded wiki's tenant.
     */
    private val tenantCache: Cache<WikiId, TenantId> = Caffeine.newBuilder().build()

    fun checkReadWiki(wikiId: WikiId) {
        checkReadWikis(setOf(wikiId))
    }

    fun checkReadArticleVersionHistory(wikiIds: Set<WikiId>) {
        // Every returned entry is checked, and the first false throws.
        val authorizationResults = authService.mayReadArticleVersionHistory(wikiIds, user, tenantId)

        for ((wiki, canReadArticleVersionHistory) in authorizationResults) {
            if (!canReadArticleVersionHistory) {
                throw NotAllowedException("Failed permission check on $wiki")
            }
        }
    }


    fun checkWriteWiki(wikiId: WikiId) {
        checkWriteWikis(setOf(wikiId))
    }

    fun checkManageWiki(wikiId: WikiId) {
        checkManageWikis(setOf(wikiId))
    }

    fun checkCreateWiki() {
        // Requires the wiki write-app role on the user's own tenant, keyed by that tenant's id.
        check(mapOf(tenantId to Role.writeApp(CoreApp.WIKI, tenantId.id)))
    }

    fun checkReadWikis(wikiIds: Set<WikiId>) {
        checkWikis(wikiIds, PermissionAction.READ)
    }

    fun checkWriteWikis(wikiIds: Set<WikiId>) {
        checkWikis(wikiIds, PermissionAction.WRITE)
    }

    fun checkManageWikis(wikiIds: Set<WikiId>) {
        checkWikis(wikiIds, PermissionAction.MANAGE)
    }

    fun checkMoveWikiContent(fromWiki: WikiId, toWiki: WikiId) {
        // Runs before any permission lookup. For example, fromWiki in tenant A and toWiki in
        // tenant B give {A, B}, size 2, and the move is rejected; the same wiki twice collapses to
        // one element.
        if (getTenants(setOf(fromWiki, toWiki)).size > 1) {
            throw NotAllowedException("Moving articles or chapters between different tenants is not allowed")
        }

        checkWriteWikis(setOf(fromWiki, toWiki))
    }

    private fun checkWikis(wikiIds: Set<WikiId>, permissionAction: PermissionAction) {
        // An empty set passes without any service or cache access.
        if (wikiIds.isEmpty()) {
            return
        }

        // Each wiki needs the item role named after the action. Each distinct tenant of those
        // wikis also needs tenant read. So two wikis in one tenant check three roles.
        val actionRoles = wikiIds.associateWith { Role.itemRole(permissionAction.name, it.toString()) }
        val tenantRoles = getTenants(wikiIds).associateWith { Role.tenantRead(it.id) }

        check(actionRoles + tenantRoles)
    }

    @VisibleForTesting
    internal fun <ID : AbstractId> check(roles: Map<ID, Role>) {
        val results = getAuthorizationResults(roles)

        for (result in results) {
            when (result.value) {
                // just continue the loop
                AuthorizationResult.OK -> Unit
                AuthorizationResult.NOT_FOUND -> {
                    if (log.isDebugEnabled) {
                        log.debug("${result.key} does not exist")
                    }
                    throw NotFoundException("Failed permission check on ${result.key}")
                }

                else -> {
                    if (log.isDebugEnabled) {
                        // The role is looked up only so the log can separate a tenant-membership
                        // failure from a missing item permission.
                        val failedRole = roles.getValue(result.key)
                        if (failedRole.isTenantRole) {
                            log.debug("$user is not part of tenant ${result.key}")
                        } else {
                            log.debug("$user is not allowed to $failedRole")
                        }
                    }
                    throw NotAllowedException("Failed permission check on ${result.key}")
                }
            }
        }
    }

    private fun <ID : AbstractId> getAuthorizationResults(roles: Map<ID, Role>): Map<ID, AuthorizationResult> {
        // Ids whose role has no cached result are left out here and loaded below.
        val cachedRoleAuthResults = roles.mapNotNull { (id, role) ->
            val cachedResult = roleCache.getIfPresent(role)
            if (cachedResult != null) {
                id to cachedResult
            } else {
                null
            }
        }.toMap()

        if (cachedRoleAuthResults.size == roles.size) {
            if (log.isDebugEnabled) {
                log.debug("Authorization check cache hit for roles ${roles.values}")
            }
            return cachedRoleAuthResults
        }

        val rolesToLoad = roles.filterKeys { !cachedRoleAuthResults.containsKey(it) }
        // Only uncached roles go to the service, and their results are stored for later calls.
        val loadedRoleAuthResults = getAndCacheRoles(rolesToLoad)

        val allRoleAuthResults = loadedRoleAuthResults + cachedRoleAuthResults

        // A count mismatch means the service answered fewer roles than were asked, so no result is
        // returned.
        if (allRoleAuthResults.size != roles.size) {
            throw NotFoundException("Failed to load all auth results")
        }

        return allRoleAuthResults
    }

    private fun <ID : AbstractId> getAndCacheRoles(roles: Map<ID, Role>): Map<ID, AuthorizationResult> {
        return authService.hasRoles(roles, user).also {
            // Each returned id is mapped back to its Role to key the cache; the !! expects the
            // service to return only ids it was given.
            roleCache.putAll(it.mapKeys { (id, _) -> roles[id]!! })
        }.toMap()
    }

    @VisibleForTesting
    internal fun getTenants(wikiIds: Set<WikiId>): Set<TenantId> {
        // Holds only wikis already cached; the rest are read below.
        val cachedTenants = tenantCache.getAllPresent(wikiIds).toMap()

        if (cachedTenants.size == wikiIds.size) {
            if (log.isDebugEnabled) {
                log.debug("Tenant cache hit for ${cachedTenants.values}")
            }
            return cachedTenants.values.toSet()
        }

        val wikisToLoad = wikiIds.filter { !cachedTenants.containsKey(it) }

        val loadedWikis = wikiService.readByIds(wikisToLoad.toSet())

        // Any requested wiki missing from the read result aborts before the cache is touched.
        if ((wikisToLoad - loadedWikis.keys).isNotEmpty()) {
            throw NotFoundException("Failed to load all wikis to get their tenants")
        }

        val loadedWikiTenants = wikisToLoad.associateWith { loadedWikis.getValue(it).tenantId }

        if (log.isDebugEnabled) {
            log.debug("Tenant cache miss for ${loadedWikiTenants.values}")
        }
        tenantCache.putAll(loadedWikiTenants)

        // Returned as a set, so wikis sharing a tenant yield that tenant once.
        return cachedTenants.values.toSet() + loadedWikiTenants.values
    }

    companion object {
        private val log = LoggerFactory.getLogger(AuthContext::class.java)
    }
}
