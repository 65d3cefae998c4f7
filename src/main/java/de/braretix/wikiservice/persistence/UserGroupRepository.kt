/*
 * JPA repository for stored user groups keyed by UUID, with only inherited methods.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.persistence.model.DbUserGroup
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
interface UserGroupRepository : JpaRepository<DbUserGroup, UUID>
