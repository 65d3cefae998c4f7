package de.braretix.wikiservice.application

import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import org.springframework.stereotype.Service

/**
 * What the calling user may do outside any single wiki.
 */
@Service
class GlobalUserInfoApplicationService(private val authorizationService: AuthorizationService) {

    /**
     * The authorization service takes the user first and the tenant second, the reverse of this
     * method's parameters.
     */
    fun mayCreateWiki(tenantId: TenantId, user: ProfileId): Boolean = authorizationService.mayCreateWiki(user, tenantId)
}
