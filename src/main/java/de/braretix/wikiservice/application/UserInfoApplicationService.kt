/*
 * Answers permission questions about wikis by delegating each check to AuthorizationService, which
 * returns one map per check. The list variants turn their input into a set, so duplicate ids
 * collapse to one key.
 */
package de.braretix.wikiservice.application

import de.braretix.wikiservice.application.model.UserInfoDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import org.springframework.stereotype.Service

/**
 * What the calling user may do with a wiki.
 */
@Service
class UserInfoApplicationService(private val authorizationService: AuthorizationService) {

    /**
     * Runs the three batch checks with a single id and reads that id's entry; getValue throws if a
     * map leaves the wiki out.
     */
    fun getUserInfo(wikiId: WikiId, authContext: AuthContext) = UserInfoDto(
        isManager(listOf(wikiId), authContext.user).getValue(wikiId),
        isWriter(listOf(wikiId), authContext.user).getValue(wikiId),
        mayReadArticleVersionHistory(listOf(wikiId), authContext).getValue(wikiId),
    )

    fun isManager(wikiIds: List<WikiId>, user: ProfileId): Map<WikiId, Boolean> =
        authorizationService.mayManageWikis(wikiIds.toSet(), user)

    fun isWriter(wikiIds: List<WikiId>, user: ProfileId): Map<WikiId, Boolean> =
        authorizationService.mayWriteWikis(wikiIds.toSet(), user)

    /**
     * Unlike the other two checks, this one also passes the tenant.
     */
    fun mayReadArticleVersionHistory(wikiIds: List<WikiId>, authContext: AuthContext): Map<WikiId, Boolean> =
        authorizationService.mayReadArticleVersionHistory(wikiIds.toSet(), authContext.user, authContext.tenantId)
}
