/*
 * Identifier for a permission entry, typed PERMISSION; the no-argument constructor draws a random
 * UUID.
 */
package de.braretix.wikiservice.model

import java.util.UUID

class PermissionId : AbstractId {
  constructor(id: UUID) : super(id)

  constructor(id: String) : super(id)

  constructor() : super(UUID.randomUUID())

  override fun type(): IdType = IdType.PERMISSION
}
