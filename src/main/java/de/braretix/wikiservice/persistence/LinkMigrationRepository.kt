/*
 * Pages through article ids for link migration.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.persistence.model.DbArticle
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
interface LinkMigrationRepository : JpaRepository<DbArticle, UUID> {

    /**
     * Selects only the id column, with no filter, so each page holds the UUIDs of all articles
     * rather than entities.
     */
    @Query("SELECT a.id FROM DbArticle a")
    fun findAllArticleIds(pageable: Pageable): Page<UUID>
}
