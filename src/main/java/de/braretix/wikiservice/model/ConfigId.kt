/*
 * Serializable composite key of tenant and config type; the defaults give a random tenant and the
 * version-history type.
 */
package de.braretix.wikiservice.model

import java.io.Serializable
import java.util.UUID

data class ConfigId (val tenantId: UUID = UUID.randomUUID(), val configType: ConfigType = ConfigType.MAY_READ_ARTICLE_VERSION_HISTORY) : Serializable
