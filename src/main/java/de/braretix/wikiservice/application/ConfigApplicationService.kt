/*
 * Passes the tenant's rule for who may read article version history straight through to
 * ConfigService, which stores a PermissionType per tenant and returns it on lookup.
 */
package de.braretix.wikiservice.application

import de.braretix.wikiservice.business.ConfigService
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.TenantId

import org.springframework.stereotype.Service

@Service
class ConfigApplicationService(private val configService: ConfigService) {

    fun setArticleVersionHistoryReadPermission(tenantId: TenantId, permissionType: PermissionType) {
        configService.setMayReadArticleVersionHistoryPermission(tenantId, permissionType)
    }

    fun getArticleVersionHistoryReadPermission(tenantId: TenantId): PermissionType {
        return configService.getMayReadArticleVersionHistoryPermission(tenantId)
    }
}
