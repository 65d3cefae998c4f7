/*
 * Spring Data JPA repository for article version rows keyed by UUID: it reads an article's
 * published history, the latest published or latest overall version per article, drafts and
 * version ids, and it bulk-updates and deletes rows. The JPQL and derived methods take list
 * parameters. Default methods wrap them by splitting a set into chunks of at most
 * MAX_IN_CLAUSE_PARAMS ids, running one query per chunk and merging the rows into a map. The
 * "latest" queries use a correlated subquery that keeps the row whose createdAt equals the
 * per-article maximum.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.persistence.model.ArticleTitleAndDraftStatus
import de.braretix.wikiservice.persistence.model.DbArticleVersion
import de.braretix.wikiservice.persistence.model.DbArticleVersionListItem
import de.braretix.wikiservice.util.MAX_IN_CLAUSE_PARAMS
import jakarta.persistence.QueryHint
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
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
interface ArticleVersionRepository : JpaRepository<DbArticleVersion, UUID> {

    /**
     * Rows are fetched 100 per round trip as read-only, uncached entities. Spring Data stream
     * results need an open transaction and must be closed by the caller.
     */
    @QueryHints(
            QueryHint(name = "org.hibernate.fetchSize", value = "100"),
            QueryHint(name = "org.hibernate.cacheable", value = "false"),
            QueryHint(name = "org.hibernate.readOnly", value = "true")
    )
    fun findByArticleIdAndDraftFalseOrderByCreatedAtDesc(articleId: UUID): Stream<DbArticleVersion>

    /**
     * Sorting comes only from the pageable; no order is fixed here.
     */
    fun findByArticleIdAndDraftFalse(articleId: UUID, pageable: Pageable): Page<DbArticleVersionListItem>

    @Deprecated("Do not use this function directly. Use {@link #articleVersion(Set)} instead.")
    fun findByIdIn(ids: List<UUID>): List<DbArticleVersion>

    /**
     * With N ids and chunk size L, this runs ceil(N/L) queries. Ids with no row are absent from
     * the map.
     */
    fun findByIds(ids: Set<UUID>): Map<UUID, DbArticleVersion> =
            ids.chunked(MAX_IN_CLAUSE_PARAMS).flatMap { findByIdIn(it) }.associateBy(DbArticleVersion::id)

    @Deprecated("{@link #findLatestPublishedArticleVersionsByArticleIds(Set)} instead.")
    @Query("""
        SELECT a FROM DbArticleVersion a WHERE a.createdAt IN
            (SELECT max(al.createdAt) FROM DbArticleVersion al WHERE al.articleId = a.articleId AND al.draft = false)
            AND a.articleId IN :articleIds
        """)
    /**
     * If two published versions of one article share the maximum createdAt, both rows match the IN
     * test and both are returned.
     */
    fun findLatestPublishedArticleVersionsByArticleIdIn(
            @Param("articleIds") articleIds: List<UUID>): List<DbArticleVersion>

    @Query("""
        SELECT new kotlin.Pair(a.articleId, a.content) FROM DbArticleVersion a WHERE a.createdAt IN
            (SELECT max(al.createdAt) FROM DbArticleVersion al WHERE al.articleId = a.articleId AND al.draft = false)
            AND a.articleId IN :articleIds
        """)
    /**
     * Returns the same rows as the published-version query, but only their (articleId, content)
     * pairs, built through the Pair constructor.
     */
    fun findLatestProsemirrorContent(
            @Param("articleIds") articleIds: List<UUID>): List<Pair<UUID, String>>

    @Query("""
        SELECT new de.braretix.wikiservice.persistence.model.ArticleTitleAndDraftStatus(
            a.articleId,
            a.id,
            a.title,
            a.draft
        ) FROM DbArticleVersion a WHERE a.createdAt IN
            (SELECT max(al.createdAt) FROM DbArticleVersion al WHERE al.articleId = a.articleId)
            AND a.articleId IN :articleIds
        """)
    /**
     * The subquery has no draft filter, so the newest row may be a draft; its draft flag is
     * returned so callers can tell.
     */
    fun findLatestArticleTitleAndDraftStatus(
            @Param("articleIds") articleIds: Set<UUID>): List<ArticleTitleAndDraftStatus>

    /**
     * associateBy keeps the last row per articleId, so tied latest versions collapse to one entry.
     */
    fun findLatestPublishedArticleVersionsByArticleIds(articleIds: Set<UUID>): Map<UUID, DbArticleVersion> =
            articleIds.chunked(MAX_IN_CLAUSE_PARAMS).flatMap { findLatestPublishedArticleVersionsByArticleIdIn(it) }.associateBy(
                    DbArticleVersion::articleId)

    @Deprecated("{@link #findDraftArticleVersionsByArticleIds(Set)} instead.")
    @Query("""
        SELECT a FROM DbArticleVersion a
            WHERE a.articleId IN :articleIds
            AND a.draft = true
        """)
    fun findDraftArticleVersionsByArticleIdIn(
            @Param("articleIds") articleIds: List<UUID>): List<DbArticleVersion>

    /**
     * If an article has several draft rows, only the last one returned survives in the map.
     */
    fun findDraftArticleVersionsByArticleIds(articleIds: Set<UUID>): Map<UUID, DbArticleVersion> =
            articleIds.chunked(MAX_IN_CLAUSE_PARAMS).flatMap { findDraftArticleVersionsByArticleIdIn(it) }.associateBy(
                    DbArticleVersion::articleId)

    @Deprecated("{@link #setModifiedByForArticles(Set, ProfileId)} instead.")
    @Modifying
    @Query("""
            UPDATE DbArticleVersion a
            SET
                a.modifiedBy = :updater,
                a.updatedAt = :updatedAt
            WHERE a.id IN :ids
        """)
    /**
     * A JPQL bulk update writes straight to the database, so entities already loaded in the
     * persistence context keep their old modifiedBy and updatedAt values.
     */
    fun setModifiedBy(@Param("ids") articleVersionIds: List<UUID>, @Param("updater") updater: Long,
            @Param("updatedAt") updatedAt: Instant)

    /**
     * Every chunk's delete runs in one transaction, so a failure in a later chunk rolls back the
     * earlier ones.
     */
    @Transactional
    fun deleteAllByArticleIds(articleIds: Set<UUID>) {
        articleIds.chunked(MAX_IN_CLAUSE_PARAMS).forEach { deleteAllByArticleIdIn(it) }
    }

    @Deprecated("Do not use this function directly. Use {@link #deleteAllByArticleIds(Set)} instead.")
    fun deleteAllByArticleIdIn(articleIds: List<UUID>)

    @Deprecated("Do not use this function directly. Use {@link #findArticleVersionIdsByArticleIds(Set)} instead.")
    @Query("""
        SELECT new kotlin.Pair(v.articleId, v.id) FROM DbArticleVersion v
            WHERE v.articleId IN :articleIds
        """)
    fun findArticleVersionIdsByArticleIdIn(articleIds: Set<UUID>): List<Pair<UUID, UUID>>

    /**
     * The whole set goes to a single query. Each list keeps the query's row order, and articles
     * without versions get no key.
     */
    fun findArticleVersionIdsByArticleIds(articleIds: Set<UUID>): Map<ArticleId, List<ArticleVersionId>> =
            findArticleVersionIdsByArticleIdIn(articleIds).map { (articleId, versionId) ->
                ArticleId(articleId) to ArticleVersionId(versionId)
            }.groupBy({ it.first }, { it.second })
}
