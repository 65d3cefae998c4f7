/*
 * JPA repository for stored profiles, keyed by the Long profile id.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.persistence.model.DbProfile
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface ProfileRepository : JpaRepository<DbProfile, Long>
