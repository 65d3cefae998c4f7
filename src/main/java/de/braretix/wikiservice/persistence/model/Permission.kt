package de.braretix.wikiservice.persistence.model

import de.braretix.permission.client.model.Role
import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.GranteeId.Companion.toGranteeId
import de.braretix.wikiservice.model.PermissionId
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.WikiId
import jakarta.persistence.AttributeOverride
import jakarta.persistence.Column
import jakarta.persistence.Embedded
import jakarta.persistence.EmbeddedId
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated

/**
 * A grant of one permission type on a wiki to a grantee.
 */
@Entity
class Permission : AuditModel {

  @EmbeddedId
  @AttributeOverride(name = "id", column = Column(name = "id"))
  lateinit var id: PermissionId

  /**
   * Column overrides map each embedded id's "id" field to its own column, so several embedded ids
   * can share one table.
   */
  @Embedded
  @AttributeOverride(name = "id", column = Column(name = "wikiId"))
  lateinit var wikiId: WikiId
  @Enumerated(EnumType.STRING)
  lateinit var type: PermissionType

  @Embedded
  @AttributeOverride(name = "granteeId", column = Column(name = "granteeId"))
  lateinit var granteeId: GranteeId

  constructor(id: PermissionId, wikiId: WikiId, type: PermissionType, granteeId: GranteeId) {
    this.id = id
    this.wikiId = wikiId
    this.type = type
    this.granteeId = granteeId
  }

  /**
   * Builds a new PermissionId and turns the role into a GranteeId, so each call creates a separate
   * row, even for an existing role and type.
   */
  constructor(wikiId: WikiId, type: PermissionType, role: Role) :
      this(PermissionId(), wikiId, type, role.toGranteeId())
}
