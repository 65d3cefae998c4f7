/*
 * Builds a user's global configuration from two sources: whether the user may create a wiki in
 * their tenant, and their wiki overview settings.
 */
package de.braretix.wikiservice.application

import de.braretix.wikiservice.application.model.GlobalConfigDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService

import org.springframework.stereotype.Service

@Service
class GlobalConfigApplicationService(
    private val authorizationService: AuthorizationService,
    private val wikiOverviewApplicationService: WikiOverviewApplicationService,
) {

    /**
     * Each field is fetched from its own service per call; nothing is cached here.
     */
    fun getGlobalConfig(authContext: AuthContext): GlobalConfigDto {
        return GlobalConfigDto(
            mayCreateWiki = authorizationService.mayCreateWiki(authContext.user, authContext.tenantId),
            wikiOverviewConfig = wikiOverviewApplicationService.getWikiOverviewConfig(authContext.user)
        )
    }
}
