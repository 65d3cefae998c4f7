/*
 * Spring Data repository over heading migration status rows keyed by UUID.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.model.MigrationStatus
import de.braretix.wikiservice.persistence.model.DbArticleHeadingMigrationStatus
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
interface ArticleHeadingMigrationRepository : JpaRepository<DbArticleHeadingMigrationStatus, UUID> {
    /**
     * Matches only the literal PENDING; the Pageable sets size and offset, so pending rows can be
     * taken in batches.
     */
    @Query("SELECT m FROM DbArticleHeadingMigrationStatus m WHERE m.status = 'PENDING'")
    fun findByStatusIsPending(pageable: Pageable): List<DbArticleHeadingMigrationStatus>

    /**
     * Derived count of rows with the given status.
     */
    fun countByStatus(status: MigrationStatus): Long
}
