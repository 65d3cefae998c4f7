/*
 * Identifier for a drive document, usable as an item; it has no random-UUID constructor, so an
 * existing id is always required.
 */
package de.braretix.wikiservice.model

import java.util.UUID

class DriveDocumentId : AbstractId, ItemId {
  constructor(id: UUID) : super(id)
  constructor(id: String) : super(id)
  override fun type(): IdType = IdType.DRIVE_DOCUMENT
}
