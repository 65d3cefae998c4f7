/*
 * Turns deletes on DeletionFlagModel entities into soft deletes: each delete writes a
 * caller-supplied UUID into deletionId and saves the row instead of removing it. The overridden
 * count methods and the delete variants without a deletion id throw UnsupportedOperationException.
 * Reads hide flagged rows in two ways: findById and getReferenceById check the loaded entity, and
 * queries built through getQuery and getCountQuery get an extra deletionId IS NULL condition from
 * filterFlagged. Bulk deletes walk the entities one by one through delete(entity, deletionId), so
 * they share its rule of skipping rows that are already flagged.
 */
package de.braretix.wikiservice.persistence.impl

import de.braretix.wikiservice.persistence.model.DeletionFlagModel
import jakarta.persistence.EntityManager
import jakarta.persistence.EntityNotFoundException
import jakarta.persistence.TypedQuery
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.data.domain.Example
import org.springframework.data.domain.Sort
import org.springframework.data.jpa.domain.Specification
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.support.JpaEntityInformation
import org.springframework.data.jpa.repository.support.JpaEntityInformationSupport
import org.springframework.data.jpa.repository.support.SimpleJpaRepository
import org.springframework.transaction.annotation.Transactional
import java.util.Optional
import java.util.UUID

@Transactional(readOnly = true)
internal open class DeletionFlagRepository<T : DeletionFlagModel, ID : Any> :
    SimpleJpaRepository<T, ID> {
    constructor(
        entityInformation: JpaEntityInformation<T, *>,
        entityManager: EntityManager,
    ) : super(entityInformation, entityManager)

    /**
     * Derives the entity information from the domain class, for callers that have only the class.
     */
    constructor(domainClass: Class<T>, em: EntityManager) : super(
        JpaEntityInformationSupport.getEntityInformation(
            domainClass,
            em,
        ),
        em,
    )

    override fun count(spec: Specification<T>): Long {
        throw UnsupportedOperationException("count is not supported")
    }

    override fun count(): Long {
        throw UnsupportedOperationException("count is not supported")
    }

    override fun <S : T> count(example: Example<S>): Long {
        throw UnsupportedOperationException("count is not supported")
    }

    /**
     * This delete operation is not supported, [delete] with a [DeletionId]
     * should be used instead.
     */
    override fun delete(entity: T): Nothing {
        throw UnsupportedOperationException(
            "delete without deletion id is not supported",
        )
    }

    @Transactional
    @Modifying
    fun delete(entity: T, deletionId: UUID) {
        // An entity that is already flagged keeps its first deletion id, so a second delete with
        // another UUID returns without saving.
        if (entity.deletionId != null) {
            return
        }
        entity.deletionId = deletionId
        // The entity is saved, not removed, so the row stays and only its deletionId column
        // changes.
        super.save(entity)
    }

    /**
     * This delete operation is not supported, [deleteAll] with a [DeletionId]
     * should be used instead.
     */
    override fun deleteAll(): Nothing {
        throw UnsupportedOperationException(
            "delete without deletion id is not supported",
        )
    }

    @Transactional
    @Modifying
    fun deleteAll(deletionId: UUID) {
        // findAll goes through getQuery, so rows that are already flagged are not loaded. Each
        // remaining row gets the same UUID, so one deletionId marks the whole batch.
        findAll().forEach {
            delete(it, deletionId)
        }
    }

    /**
     * This delete operation is not supported, [deleteAll] with a [DeletionId]
     * should be used instead.
     */
    override fun deleteAll(entities: Iterable<T>): Nothing {
        throw UnsupportedOperationException(
            "delete without deletion id is not supported",
        )
    }

    @Transactional
    @Modifying
    fun deleteAll(entities: Iterable<T>, deletionId: UUID) {
        entities.forEach {
            delete(it, deletionId)
        }
    }

    /**
     * This delete operation is not supported, [deleteAll] with a [DeletionId]
     * should be used instead.
     */
    override fun deleteAllInBatch(): Nothing {
        throw UnsupportedOperationException(
            "delete without deletion id is not supported",
        )
    }

    override fun deleteAllInBatch(entities: Iterable<T>): Nothing {
        throw UnsupportedOperationException(
            "delete without deletion id is not supported",
        )
    }

    override fun deleteAllByIdInBatch(ids: Iterable<ID>): Nothing {
        throw UnsupportedOperationException(
            "delete without deletion id is not supported",
        )
    }

    override fun deleteById(id: ID): Nothing {
        throw UnsupportedOperationException(
            "delete without deletion id is not supported",
        )
    }

    /**
     * Flags the entity with the given id as deleted, throws if no such entity is found
     */
    @Transactional
    @Modifying
    fun deleteById(id: ID, deletionId: UUID) {
        // findById hides flagged rows, so an id that is already flagged also fails here. The 1 is
        // the expected result size passed to the exception.
        val entity = findById(id).orElseThrow {
            EmptyResultDataAccessException("Entity with ID $id not found", 1)
        }
        delete(entity, deletionId)
    }

    /**
     * This delete operation is not supported, [deleteAll] with a [DeletionId]
     * should be used instead.
     */
    @Deprecated("Deprecated in Java")
    override fun deleteInBatch(entities: Iterable<T>): Nothing {
        throw UnsupportedOperationException(
            "delete without deletion id is not supported",
        )
    }

    /**
     * Uses the filtering findById, so a flagged row counts as not existing.
     */
    override fun existsById(id: ID): Boolean = findById(id).isPresent

    override fun findById(id: ID): Optional<T> {
        // The base lookup goes by primary key and does not pass through getQuery, so the flag is
        // checked on the loaded entity here.
        val byId = super.findById(id)
        @Suppress("OptionalUnit")
        return if (
            byId.isPresent &&
            // Entities marked as deleted will not be found.
            (byId.get().deletionId != null)
        ) {
            Optional.empty()
        } else {
            byId
        }
    }

    /**
     * Reading deletionId on the returned reference performs the flag check, so a flagged row
     * throws EntityNotFoundException naming its id.
     */
    override fun getReferenceById(id: ID): T = super.getReferenceById(id).also {
        if (it.deletionId != null) {
            throw EntityNotFoundException("Entity with ID $id is flagged as deleted")
        }
    }

    /**
     * Queries the base class builds through this method, such as findAll with or without a sort or
     * a specification, get the not-flagged condition.
     */
    @SuppressWarnings("SpreadOperator")
    override fun <S : T> getQuery(
        spec: Specification<S>,
        domainClass: Class<S>,
        sort: Sort,
    ): TypedQuery<S> = super.getQuery(
        filterFlagged(spec),
        domainClass,
        sort,
    )

    /**
     * The count query of a page gets the same filter, so page totals leave flagged rows out.
     */
    override fun <S : T> getCountQuery(
        spec: Specification<S>,
        domainClass: Class<S>,
    ): TypedQuery<Long> = super.getCountQuery(
        filterFlagged(spec),
        domainClass,
    )

    /**
     * Joins deletionId IS NULL to the caller's specification with and. A null specification, as
     * for an unfiltered findAll, yields just that condition, so findAll() selects only the rows
     * whose deletionId is null.
     */
    private fun <S : Any> filterFlagged(spec: Specification<S>?): Specification<S> {
        val filteredFlagged = Specification<S> { root, _, cb ->
            cb.isNull(root.get<Any>("deletionId"))
        }
        return spec?.and(filteredFlagged) ?: filteredFlagged
    }
}
