/*
 * JPA repository for original-language rows keyed by a String, with only inherited methods.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.persistence.model.DbOriginalLanguage
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
interface OriginalLanguageRepository : JpaRepository<DbOriginalLanguage, String>
