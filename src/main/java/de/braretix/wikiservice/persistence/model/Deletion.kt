package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ProfileId
import jakarta.persistence.AttributeOverride
import jakarta.persistence.Column
import jakarta.persistence.Embedded
import jakarta.persistence.EmbeddedId
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import java.io.Serializable
import java.time.Instant
import java.util.UUID

/**
 * Records who deleted which item and when; the item is kept as a type name plus a raw UUID rather
 * than an ItemId.
 */
@Entity
class Deletion : Serializable {

  @EmbeddedId
  @AttributeOverride(name = "id", column = Column(name = "id"))
  lateinit var id: DeletionId
  lateinit var deletedAt: Instant

  @Embedded
  @AttributeOverride(name = "id", column = Column(name = "deletedBy"))
  lateinit var deletedBy: ProfileId

  @Enumerated(EnumType.STRING)
  lateinit var itemType: IdType
  /**
   * Holds only the UUID part of the ItemId; it is not unique across item types without itemType.
   */
  lateinit var itemId: UUID

  constructor(
      id: DeletionId,
      deletionItemId: ItemId,
      deletedAt: Instant,
      deletedBy: ProfileId
  ) {
    this.id = id
    this.deletedAt = deletedAt
    this.deletedBy = deletedBy
    // Split of the ItemId into type and UUID; both columns together are needed to identify the
    // deleted item.
    this.itemType = deletionItemId.type()
    this.itemId = deletionItemId.id
  }
}
