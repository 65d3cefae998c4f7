/*
 * Spring Data JPA repository for articles that are soft-deleted by setting a deletionId. Its
 * list-taking queries are wrapped by default methods that split any ID set into chunks of at most
 * MAX_IN_CLAUSE_PARAMS, run one query per chunk and merge the results. Deletion has two steps:
 * bulk updates stamp a shared deletionId on live rows, and findAllByDeletionIds reads back every
 * row carrying it. Later, deleteAllByDeletionIds removes the stamped rows. Streaming queries read
 * every article ID with a fetch size of 1000 rows.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.application.model.ArticleWithTitleDto
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.persistence.model.DbArticle
import de.braretix.wikiservice.util.MAX_IN_CLAUSE_PARAMS
import de.braretix.wikiservice.util.parentIdOf

import jakarta.persistence.QueryHint

import java.util.UUID
import java.util.stream.Stream

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.jpa.repository.QueryHints
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
interface ArticleRepository : DeletionFlagRepository<DbArticle, UUID> {

    /**
     * Has no deletionId condition, so soft-deleted articles are returned as well.
     */
    fun findAllByWikiId(wikiId: UUID): Set<DbArticle>

    @Suppress("Unused")
    fun findAllByWikiIdAndDeletionIdIsNull(wikiId: UUID): Set<DbArticle>

    @Query(
        "SELECT new de.braretix.wikiservice.application.model.ArticleWithTitleDto" +
                "(a.id, a.wikiId, a.parentId, a.parentType, av.title)" +
                " FROM DbArticle a" +
                " INNER JOIN DbSubscription s ON (a.id = s.itemId AND s.itemType = 'WIKI_ARTICLE')" +
                " INNER JOIN DbArticleVersion av ON (a.id = av.articleId)" +
                " WHERE av.createdAt IN  (SELECT max(al.createdAt) FROM DbArticleVersion al WHERE al.articleId = av.articleId)" +
                " AND s.subscriptionState IN ('FAVORITE', 'FAVORITE_WITH_NOTIFICATIONS')" +
                " AND s.subscriber = :subscriber" +
                " AND a.deletionId is null"
    )
    /**
     * Returns favourited, non-deleted articles with the title of their newest version. The
     * correlated subquery keeps only the versions whose createdAt equals the latest createdAt for
     * that article.
     */
    fun findAllBySubscriber(
        @Param("subscriber") subscriberId: Long,
        pageable: Pageable
    ): Page<ArticleWithTitleDto>

    @Deprecated(
        "Do not use this function directly. Use {@link #findByIds(Set)} instead."
    )
    fun findByDeletionIdIsNullAndIdIn(ids: List<UUID>): List<DbArticle>

    /**
     * Example: with a limit of 1,000, a set of 2,500 IDs runs three queries of 1,000, 1,000 and
     * 500 IDs and concatenates the results. An empty set runs no query and returns an empty list.
     */
    fun findByIds(articleIds: Set<UUID>): List<DbArticle> {
        return articleIds.chunked(MAX_IN_CLAUSE_PARAMS).flatMap(::findByDeletionIdIsNullAndIdIn)
    }

    @Deprecated(
        "Use {@link #findByParentIds(Set)} instead."
    )
    fun findByDeletionIdIsNullAndParentIdIn(parentIds: List<UUID>): List<DbArticle>

    @Deprecated(
        "Use {@link #findAllByParentIds(Set)} instead."
    )
    fun findByParentIdIn(parentIds: List<UUID>): List<DbArticle>

    /**
     * Groups live articles by the ParentId built from each row's parentId and parentType. Parents
     * without live articles get no key, not an empty list.
     */
    fun findByParentIds(parentIds: Set<UUID>): Map<ParentId, List<DbArticle>> {
        return parentIds.chunked(MAX_IN_CLAUSE_PARAMS)
            .flatMap(::findByDeletionIdIsNullAndParentIdIn)
            .groupBy { parentIdOf(it.parentId, it.parentType) }
    }

    /**
     * Same chunking and grouping as findByParentIds, but soft-deleted articles are included.
     */
    fun findAllByParentIds(parentIds: Set<UUID>): Map<ParentId, List<DbArticle>> {
        return parentIds.chunked(MAX_IN_CLAUSE_PARAMS)
            .flatMap(::findByParentIdIn)
            .groupBy { parentIdOf(it.parentId, it.parentType) }
    }

    @Deprecated(
        "Do not use this function directly. Use {@link #deleteAllByParentIds(Set, DeletionId)} instead."
    )
    @Modifying
    @Query(
        """
            UPDATE DbArticle a
            SET a.deletionId = :deletionId
            WHERE a.deletionId is null
            AND a.parentId IN :parentIds
        """
    )
    /**
     * Only rows without a deletionId are stamped, so articles deleted earlier keep their original
     * deletionId.
     */
    fun markArticlesByParentIdAsDeleted(
        @Param("parentIds") parentIds: List<UUID>,
        @Param("deletionId") deletionId: UUID
    )

    @Transactional
    fun deleteAllByParentIds(parentIds: Set<UUID>, deletionId: UUID): Set<UUID> {
        // Each chunk is a separate UPDATE inside the one transaction, and the results of map are
        // discarded.
        parentIds.chunked(MAX_IN_CLAUSE_PARAMS).map { markArticlesByParentIdAsDeleted(it, deletionId) }
        // Reads back by deletionId, so the result holds every article carrying that deletionId,
        // including rows stamped by other calls with the same value.
        return findAllByDeletionIds(setOf(deletionId)).map { it.id }.toSet()
    }

    @Deprecated(
        "Do not use this function directly. Use {@link #countByWikiIds(Set)} instead."
    )
    @Query(
        """
       SELECT new kotlin.Pair(a.wikiId, count(a))
       FROM DbArticle a
       WHERE a.wikiId in :wikiIds
       AND a.deletionId is null
       GROUP BY a.wikiId
    """
    )
    fun countByWikiIdIn(@Param("wikiIds") wikiIds: List<UUID>): List<Pair<UUID, Long>>

    fun countByWikiIds(wikiIds: Set<UUID>): Map<UUID, Long> {
        // Wikis without live articles are missing from the map rather than mapped to 0. Each wiki
        // ID falls into exactly one chunk, so toMap sees no duplicate keys.
        return wikiIds.chunked(MAX_IN_CLAUSE_PARAMS).flatMap(::countByWikiIdIn).toMap()
    }

    /**
     * Passes the whole set to a single IN clause without chunking.
     */
    @Query(
        "SELECT COUNT(*) FROM DbArticle a WHERE a.parentId IN :chapterIds AND a.deletionId is null"
    )
    @Suppress("Unused")
    fun countByParentIds(@Param("chapterIds") chapterIds: Set<UUID>): Long

    @Deprecated(
        "Do not use this function directly. Use {@link #deleteAllByWikiId(WikiId, DeletionId)} instead."
    )
    @Modifying
    @Query(
        """
            UPDATE DbArticle a
            SET a.deletionId = :deletionId
            WHERE a.deletionId is null
            AND a.wikiId = :wikiId
        """
    )
    fun markArticlesByWikiIdAsDeleted(
        @Param("wikiId") wikiId: UUID,
        @Param("deletionId") deletionId: UUID
    )

    @Transactional
    fun deleteAllByWikiId(wikiId: UUID, deletionId: UUID): Set<DbArticle> {
        // The update runs first so that the following read inside the same transaction finds the
        // newly stamped rows.
        markArticlesByWikiIdAsDeleted(wikiId, deletionId)
        return findAllByDeletionIds(setOf(deletionId))
    }

    @Deprecated(
        "Do not use this function directly. Use {@link #deleteAllByDeletionIds(Set)} instead."
    )
    fun findAllByDeletionIdIn(deletionIds: List<UUID>): Set<DbArticle>

    @Transactional
    fun findAllByDeletionIds(deletionIds: Set<UUID>): Set<DbArticle> {
        return deletionIds.chunked(MAX_IN_CLAUSE_PARAMS).flatMap(::findAllByDeletionIdIn).toSet()
    }

    @Transactional
    fun deleteAllByDeletionIds(deletionIds: Set<UUID>) {
        deletionIds.chunked(MAX_IN_CLAUSE_PARAMS).forEach(::deleteAllByDeletionIdIn)
    }

    @Deprecated(
        "Do not use this function directly. Use {@link #deleteAllByDeletionIds(Set)} instead."
    )
    fun deleteAllByDeletionIdIn(deletionIds: List<UUID>)

    /**
     * flushAutomatically writes pending entity changes before the bulk update. clearAutomatically
     * then clears the persistence context, so later loads do not return entities with the old
     * parent or position.
     */
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(
        """
            UPDATE DbArticle a
            SET a.parentId = :parentId,
                a.parentType = :parentType,
                a.relativePosition = :relativePosition
            WHERE a.id = :id
        """
    )
    fun updateParentIdAndPosition(
        @Param("parentId") parentId: UUID,
        @Param("parentType") parentType: IdType,
        @Param("relativePosition") relativePosition: Int,
        @Param("id") id: UUID
    )

    /**
     * The fetch-size hint pulls rows from the database 1,000 at a time. As with any Spring Data
     * JPA Stream result, the stream has to be consumed inside a transaction and closed.
     */
    @Query("SELECT a.id FROM DbArticle a")
    @QueryHints(
        QueryHint(name = "org.hibernate.fetchSize", value = "1000")
    )
    fun streamAllIds(): Stream<UUID>

    @Query("SELECT new kotlin.Pair(a.id, w.tenantId) FROM DbArticle a JOIN DbWiki w on a.wikiId = w.id")
    @QueryHints(
        QueryHint(name = "org.hibernate.fetchSize", value = "1000"),
        QueryHint(name = "org.hibernate.cacheable", value = "false"),
        QueryHint(name = "org.hibernate.readOnly", value = "true"),
    )
    /**
     * Pairs each article ID with its wiki's tenantId. The inner join drops articles whose wiki row
     * does not exist, and the hints mark the result read-only and keep it out of the query cache.
     */
    fun streamAllIdsAndTenants(): Stream<Pair<UUID, UUID>>

    @Suppress("Unused")
    @Query(
        """
        SELECT new kotlin.Pair(a.id, a.wikiId) FROM DbArticle a WHERE a.id IN :articleIds
        """
    )
    /**
     * Has no deletionId condition, so soft-deleted articles are included.
     */
    fun findWikiIdForArticles(@Param("articleIds") articleIds: List<UUID>): List<Pair<UUID, UUID>>
}
