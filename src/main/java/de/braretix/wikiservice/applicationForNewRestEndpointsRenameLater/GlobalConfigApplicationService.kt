package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater

import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.GlobalConfigDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

/**
 * The bean name differs from the class name; anything injecting by name must use this string.
 */
@Service("UserInfoApplicationServiceForNewRestEndpoint")
class GlobalConfigApplicationService @Autowired constructor(
  private val authorizationService: AuthorizationService,
  private val wikiOverviewApplicationService: WikiOverviewApplicationService
) {

  /**
   * Combines whether the user may create a wiki in their tenant with the user's wiki overview
   * settings.
   */
  fun getGlobalConfig(authContext: AuthContext): GlobalConfigDto {
    return GlobalConfigDto(
      allowedActions =
        authorizationService.mayCreateWiki(authContext.user, authContext.tenantId),
      wikiOverviewConfig = wikiOverviewApplicationService.getWikiOverviewConfig(authContext.user)
    )
  }
}
