/*
 * JPA repository for per-profile overview settings, keyed by the Long profile id.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.persistence.model.DbWikiOverview
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface WikiOverviewRepository : JpaRepository<DbWikiOverview, Long>
