/*
 * Stores translated texts per language and item id, with batch lookup and batch delete.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.persistence.model.DbTranslation
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import java.util.UUID

@Repository
interface TranslationRepository : JpaRepository<DbTranslation, UUID> {
    /**
     * Fetches the stored translations of the given items in one language.
     */
    fun findByLanguageAndItemIdIn(language: String, itemIds: Collection<String>): List<DbTranslation>

    /**
     * Has its own transaction; only rows of the given language are removed.
     */
    @Modifying
    @Transactional
    fun deleteByLanguageAndItemIdIn(language: String, itemIds: Collection<String>)

    /**
     * Removes the items' translations in every language.
     */
    @Modifying
    @Transactional
    fun deleteByItemIdIn(itemIds: Collection<String>)
}
