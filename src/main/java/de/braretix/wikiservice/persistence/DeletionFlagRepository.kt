package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.persistence.model.DeletionFlagModel
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.repository.NoRepositoryBean
import java.util.UUID

/**
 * Repository of soft-deletable entities; the deleting methods set a deletion id instead of removing
 * rows. Implemented by persistence.impl.DeletionFlagRepository.
 */
@NoRepositoryBean
interface DeletionFlagRepository<T : DeletionFlagModel, ID : Any> : JpaRepository<T, ID> {
    /**
     * Every deleting method takes the deletionId to set on the rows, so one deletion can mark many
     * entities under the same id.
     */
    fun deleteById(id: ID, deletionId: UUID)

    fun delete(entity: T, deletionId: UUID)

    /**
     * Takes no entities, so it applies to every row of T.
     */
    fun deleteAll(deletionId: UUID)

    fun deleteAll(entities: Iterable<T>, deletionId: UUID)
}
