/*
 * JPA repository for deletion records keyed by UUID.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.persistence.model.DbDeletion
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository
import java.time.Instant
import java.util.UUID

@Repository
interface DeletionRepository : JpaRepository<DbDeletion, UUID> {
    /**
     * Strictly before, so a record at exactly the given instant is not returned.
     */
    fun findAllByDeletedAtBefore(deletedAt: Instant): Set<DbDeletion>
}
