/*
 * JPA entity for the Deletion table that records which item was deleted, its IdType stored by enum
 * name, when it was deleted, and by a numeric deleter id.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.IdType
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

@Entity
@Table(name = "Deletion")
public data class DbDeletion(
	@Id val id: UUID,
	@Enumerated(EnumType.STRING) val itemType: IdType,
	var itemId: UUID,
	val deletedAt: Instant,
	val deletedBy: Long,
)
