/*
 * Spring Data repository for chapters that soft-deletes rows by stamping a deletion id, and many
 * of its reads skip rows whose deletion id is set. The set-taking default methods split their
 * input into chunks of MAX_IN_CLAUSE_PARAMS, run one list-taking query per chunk and merge the
 * lists or maps afterwards. The list-taking queries they wrap are marked deprecated for direct
 * use. A deletion id groups chapters removed together: deleteByWikiId and deleteByIds stamp it,
 * findAllByDeletionId reads those rows back, and deleteAllByDeletionIds removes them for good.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.persistence.model.DbChapter
import de.braretix.wikiservice.util.MAX_IN_CLAUSE_PARAMS
import de.braretix.wikiservice.util.chapterDefaultSort
import de.braretix.wikiservice.util.parentIdOf
import jakarta.persistence.QueryHint
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.domain.Sort
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.jpa.repository.QueryHints
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import java.time.Instant
import java.util.UUID
import java.util.stream.Stream

@Repository
interface ChapterRepository : DeletionFlagRepository<DbChapter, UUID> {

    /**
     * Returns live chapters the subscriber marked as a favorite, with or without notifications;
     * subscriptions of other item types never match the join.
     */
    @Query(
        "SELECT c FROM DbChapter c INNER JOIN DbSubscription s ON (c.id = s.itemId AND s.itemType = 'WIKI_CHAPTER') " +
                "AND s.subscriptionState IN ('FAVORITE', 'FAVORITE_WITH_NOTIFICATIONS') " +
                "AND s.subscriber = :subscriber AND c.deletionId is null",
    )
    fun findAllBySubscriber(@Param("subscriber") subscriberId: Long, pageable: Pageable): Page<DbChapter>

    /**
     * Includes soft-deleted chapters; the next method is the variant that skips them.
     */
    fun findAllByWikiId(wikiId: UUID): Set<DbChapter>

    fun findAllByWikiIdAndDeletionIdIsNull(wikiId: UUID): Set<DbChapter>

    @Deprecated("Use {@link #findByIds(ImmutableSet)} instead.")
    fun findByDeletionIdIsNullAndIdIn(chapterIds: List<UUID>, sort: Sort): List<DbChapter>
    /**
     * Each chunk is sorted on its own, so the concatenated result is ordered within each chunk
     * only, not across the whole set.
     */
    fun findByIds(chapterIds: Set<UUID>, sort: Sort = chapterDefaultSort) =
        chapterIds.chunked(MAX_IN_CLAUSE_PARAMS).flatMap { findByDeletionIdIsNullAndIdIn(it, sort) }

    @Deprecated("Use {@link #findByParentIds(ImmutableSet)} instead.")
    fun findByDeletionIdIsNullAndParentIdInOrderByTitle(parentIds: List<UUID>): List<DbChapter>
    @Deprecated("Use {@link #findAllByParentIds(ImmutableSet)} instead.")
    fun findByParentIdIn(parentIds: List<UUID>): List<DbChapter>
    /**
     * Each parent id lands in exactly one chunk, so every group holds that parent's live chapters
     * in title order, and parents without live chapters get no key. Keys come from parentIdOf
     * applied to the stored parent id and parent type.
     */
    fun findByParentIds(
        parentIds: Set<UUID>,
        sort: Sort = chapterDefaultSort,
    ): Map<ParentId, List<DbChapter>> = parentIds.chunked(MAX_IN_CLAUSE_PARAMS)
        .flatMap { findByDeletionIdIsNullAndParentIdInOrderByTitle(it) }
        .groupBy { parentIdOf(it.parentId, it.parentType) }
    /**
     * Same grouping as findByParentIds, but the wrapped query has no deletion filter, so
     * soft-deleted chapters are included and no order is requested.
     */
    fun findAllByParentIds(
        parentIds: Set<UUID>,
    ): Map<ParentId, List<DbChapter>> = parentIds.chunked(MAX_IN_CLAUSE_PARAMS)
        .flatMap { findByParentIdIn(it) }
        .groupBy { parentIdOf(it.parentId, it.parentType) }

    /**
     * Marks and reads back in one transaction; the result is every chapter carrying this deletion
     * id, including rows stamped with the same id by earlier calls.
     */
    @Transactional
    fun deleteByWikiId(wikiId: UUID, deletionId: UUID): Set<DbChapter> {
        markChaptersByWikiIdAsDeleted(wikiId, deletionId)
        return findAllByDeletionId(deletionId)
    }

    /**
     * Chapters that are already deleted keep their existing deletion id because of the null check.
     */
    @Deprecated("Do not use this function directly. Use {@link #deleteByWikiId(WikiId, DeletionId)} instead.")
    @Modifying
    @Query(
        """
            UPDATE DbChapter c
            SET c.deletionId = :deletionId
            WHERE c.deletionId is null AND c.wikiId = :wikiId
        """,
    )
    fun markChaptersByWikiIdAsDeleted(@Param("wikiId") wikiId: UUID, @Param("deletionId") deletionId: UUID)

    @Deprecated("Do not use this function directly. Use {@link #deleteByIds(Set)} instead.")
    @Modifying
    @Query(
        """
       UPDATE DbChapter c
       SET c.deletionId = :deletionId
       WHERE c.deletionId is null AND c.id IN :ids
    """,
    )
    fun markChaptersByChapterIdsAsDeleted(@Param("ids") ids: List<UUID>, @Param("deletionId") deletionId: UUID)

    /**
     * Each chunk is one bulk update inside a shared transaction, so a runtime failure in a later
     * chunk rolls back the earlier ones.
     */
    @Transactional
    fun deleteByIds(ids: Set<UUID>, deletionId: UUID) =
        ids.chunked(MAX_IN_CLAUSE_PARAMS).forEach { markChaptersByChapterIdsAsDeleted(it, deletionId) }

    /**
     * A wiki without live chapters produces no row, so countByWikiIds has no key for it and a
     * missing key means zero.
     */
    @Deprecated("Do not use this function directly. Use {@link #countByWikiIds(Set)} instead.")
    @Query(
        """
       SELECT new kotlin.Pair(c.wikiId, count(c))
       FROM DbChapter c
       WHERE c.wikiId in :wikiIds
       AND c.deletionId is null
       GROUP BY wikiId
    """,
    )
    fun countByWikiIdIn(@Param("wikiIds") wikiIds: List<UUID>): List<Pair<UUID, Long>>
    fun countByWikiIds(wikiIds: Set<UUID>) = wikiIds.chunked(MAX_IN_CLAUSE_PARAMS).flatMap { countByWikiIdIn(it) }.toMap()

    fun findAllByDeletionId(deletionId: UUID): Set<DbChapter>

    /**
     * Hard-deletes the rows stamped with these deletion ids, the last step after the soft delete.
     */
    @Transactional
    fun deleteAllByDeletionIds(deletionIds: Set<UUID>) =
        deletionIds.chunked(MAX_IN_CLAUSE_PARAMS).forEach { deleteAllByDeletionIdIn(it) }

    @Deprecated("Do not use this function directly. Use {@link #deleteAllByDeletionIds(Set)} instead.")
    fun deleteAllByDeletionIdIn(deletionIds: List<UUID>)

    @Transactional
    fun setUpdatedStatus(chapterIds: Set<UUID>, updatedBy: Long, updatedAt: Instant) =
        chapterIds.chunked(MAX_IN_CLAUSE_PARAMS).forEach { setUpdatedStatusIn(it, updatedBy, updatedAt) }

    /**
     * Flushing first writes pending changes before the bulk update, and clearing afterwards
     * detaches loaded entities so later reads see the new values. Deleted chapters are updated
     * too, since there is no deletion filter.
     */
    @Deprecated("Do not use this function directly. Use {@link #setUpdatedStatus(Set, ProfileId, Instant)} instead.")
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(
        """
            UPDATE DbChapter c
            SET c.updatedAt = :updatedAt,
                c.modifiedBy = :updatedBy
            WHERE c.id IN :chapterIds
        """,
    )
    fun setUpdatedStatusIn(
        @Param("chapterIds") chapterIds: List<UUID>,
        @Param("updatedBy") updatedBy: Long,
        @Param("updatedAt") updatedAt: Instant,
    )

    /**
     * Moves one chapter under a new parent at the given position; sibling positions are not
     * shifted here, and the same flush and clear behaviour applies.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(
        """
            UPDATE DbChapter c
            SET c.parentId = :parentId,
                c.parentType = :parentType,
                c.relativePosition = :relativePosition
            WHERE c.id = :id
        """,
    )
    fun updateParentIdAndPosition(
        @Param("parentId") parentId: UUID,
        @Param("parentType") parentType: IdType,
        @Param("relativePosition") relativePosition: Int,
        @Param("id") id: UUID,
    )

    /**
     * Streams every chapter id, deleted or not, fetching 1000 rows per round trip; the stream has
     * to be consumed inside a transaction and closed.
     */
    @Query("SELECT c.id FROM DbChapter c")
    @QueryHints(value = [QueryHint(name = "org.hibernate.fetchSize", value = "1000")])
    fun streamAllIds(): Stream<UUID>

    /**
     * The anchor row is the start chapter whatever its deletion state, and each recursive step
     * adds only live children, so a deleted chapter cuts off its whole subtree. For A → B → C with
     * B deleted, starting at A gives an empty result; with all live it gives B and C, since the
     * start id is filtered out at the end.
     */
    @Query(
        value = """
        WITH RECURSIVE chapter_hierarchy(id) AS (
            SELECT id FROM chapter c WHERE c.id = :chapterId
            UNION ALL
            SELECT c.id FROM chapter c
            INNER JOIN chapter_hierarchy ch ON c.parent_id = ch.id
            AND c.deletion_id IS NULL
        )
        SELECT id FROM chapter_hierarchy WHERE id != :chapterId;
        """,
        nativeQuery = true,
    )
    fun findAllDescendantChapterIds(@Param("chapterId") chapterId: UUID): List<UUID>
}
