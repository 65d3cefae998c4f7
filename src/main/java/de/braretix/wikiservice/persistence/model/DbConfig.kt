/*
 * Maps the Config table with a composite key of configType and tenantId, so each tenant holds at
 * most one value per type. The data-class equality covers only these three constructor properties.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.ConfigId
import de.braretix.wikiservice.model.ConfigType

import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table

import java.util.UUID

@Entity
@Table(name = "Config")
@IdClass(ConfigId::class)
data class DbConfig(
  @Id @Enumerated(EnumType.STRING) var configType: ConfigType,
  @Id var tenantId: UUID,
  var configValue: String
) : AuditModel()
