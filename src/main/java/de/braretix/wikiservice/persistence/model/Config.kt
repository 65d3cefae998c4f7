package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.ConfigId
import de.braretix.wikiservice.model.ConfigType
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import java.util.UUID

/**
 * Keyed by the pair of config type and tenant, so each tenant holds at most one value per config
 * type; the type is stored by enum name.
 */
@Entity
@IdClass(ConfigId::class)
data class Config(

    @Id
    @Enumerated(EnumType.STRING)
    var configType: ConfigType,

    @Id
    var tenantId: UUID,

    var configValue: String
) : AuditModel()
