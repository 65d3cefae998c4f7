/*
 * Stores and reads each tenant's permission for reading article version history as a config row
 * for that tenant and config type, writing the enum as a string and parsing it back on read.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.model.ConfigId
import de.braretix.wikiservice.model.ConfigType
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.persistence.ConfigRepository
import de.braretix.wikiservice.persistence.model.DbConfig
import org.springframework.stereotype.Service

@Service
class ConfigService(private val configRepository: ConfigRepository) {
    fun setMayReadArticleVersionHistoryPermission(tenantId: TenantId, permissionType: PermissionType) {
        configRepository.save(DbConfig(ConfigType.MAY_READ_ARTICLE_VERSION_HISTORY, tenantId.id, permissionType.toString()))
    }

    /**
     * With no stored row the permission falls back to READER. A stored string that is not a
     * PermissionType name makes valueOf throw.
     */
    fun getMayReadArticleVersionHistoryPermission(tenantId: TenantId): PermissionType =
        configRepository.findById(ConfigId(tenantId.id, ConfigType.MAY_READ_ARTICLE_VERSION_HISTORY))
            .map { PermissionType.valueOf(it.configValue) }
            .orElse(PermissionType.READER)
}
