/*
 * Spring Data JPA repository for DbWiki that reads a tenant's wikis, filters them by grantee
 * permissions or the caller's favorite subscriptions, and projects them into WikiPreview or
 * WikiMoveTarget. The tenant, permission and favorite queries and findByIds return only rows whose
 * deletionId is null. findAllByDeletionId, the deletes, the update and the id streams do not apply
 * that filter. Permission checks use EXISTS on DbPermission, so a wiki appears once however many
 * grantees match. Default methods chunk id sets to MAX_IN_CLAUSE_PARAMS and call the matching
 * derived query, which is marked deprecated so callers go through the wrapper.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.business.model.WikiMoveTarget
import de.braretix.wikiservice.business.model.WikiPreview
import de.braretix.wikiservice.persistence.model.DbWiki
import de.braretix.wikiservice.util.MAX_IN_CLAUSE_PARAMS
import jakarta.persistence.QueryHint
import java.time.Instant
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
interface WikiRepository : DeletionFlagRepository<DbWiki, UUID> {

    @Query("SELECT w FROM DbWiki w WHERE w.tenantId = :tenantId AND w.deletionId is null")
    fun findAllByTenantId(
        @Param("tenantId") tenantId: UUID,
        pageable: Pageable,
    ): Page<DbWiki>

    @Query(
        """
            SELECT w
            FROM DbWiki w
            WHERE w.tenantId = :tenantId
            AND w.deletionId is null
        """
    )
    fun findAllByTenantId(@Param("tenantId") tenantId: UUID): List<DbWiki>

    /**
     * The inner join keeps only wikis the subscriber marked FAVORITE or
     * FAVORITE_WITH_NOTIFICATIONS through a subscription of item type WIKI_WIKI; wikis without
     * such a row are dropped.
     */
    @Query("SELECT w FROM DbWiki w INNER JOIN DbSubscription s ON (w.id = s.itemId AND s.itemType = 'WIKI_WIKI') WHERE w.tenantId = :tenantId AND s.subscriptionState IN ('FAVORITE', 'FAVORITE_WITH_NOTIFICATIONS') AND s.subscriber = :subscriber AND w.deletionId is null")
    fun findAllByTenantIdAndSubscriber(
        @Param("tenantId") tenantId: UUID,
        @Param("subscriber") subscriberId: Long,
        pageable: Pageable,
    ): Page<DbWiki>

    @Query("SELECT w FROM DbWiki w WHERE EXISTS ( SELECT p FROM DbPermission p WHERE w.id = p.wikiId AND p.granteeId IN :granteeIds ) AND w.tenantId = :tenantId AND w.deletionId is null")
    fun findAllByPermissionRoles(
        @Param("granteeIds") granteeIds: Set<String>,
        @Param("tenantId") tenantId: UUID,
        pageable: Pageable,
    ): Page<DbWiki>

    /**
     * The LEFT JOIN keeps wikis the profile has no subscription for: COALESCE gives them
     * SubscriptionState.NONE and isFavorited is false, while a FAVORITE or
     * FAVORITE_WITH_NOTIFICATIONS row sets isFavorited to true. Only wikis with a permission for
     * one of granteeIds are included.
     */
    @Query(
        "SELECT new de.braretix.wikiservice.business.model.WikiPreview( w.id as id, w.title as title, w.updatedAt as updatedAt, COALESCE(s.subscriptionState, de.braretix.wikiservice.business.model.SubscriptionState.NONE) as subscriptionState, CASE WHEN s.subscriptionState IN (  de.braretix.wikiservice.business.model.SubscriptionState.FAVORITE,   de.braretix.wikiservice.business.model.SubscriptionState.FAVORITE_WITH_NOTIFICATIONS ) THEN true ELSE false END as isFavorited ) FROM DbWiki w LEFT JOIN DbSubscription s ON w.id = s.itemId AND s.subscriber = :profileId WHERE EXISTS ( SELECT p FROM DbPermission p WHERE w.id = p.wikiId AND p.granteeId IN :granteeIds ) AND w.tenantId = :tenantId AND w.deletionId is null"
    )
    fun findWikiPreviewsByRolesAndTenantAndProfile(
        @Param("granteeIds") granteeIds: Set<String>,
        @Param("profileId") profileId: Long,
        @Param("tenantId") tenantId: UUID,
        pageable: Pageable,
    ): Page<WikiPreview>

    /**
     * Uses the same projection as findWikiPreviewsByRolesAndTenantAndProfile but has no permission
     * check, so every wiki of the tenant without a deletionId is listed.
     */
    @Query(
        "SELECT new de.braretix.wikiservice.business.model.WikiPreview( w.id as id, w.title as title, w.updatedAt as updatedAt, COALESCE(s.subscriptionState, de.braretix.wikiservice.business.model.SubscriptionState.NONE) as subscriptionState, CASE WHEN s.subscriptionState IN (  de.braretix.wikiservice.business.model.SubscriptionState.FAVORITE,   de.braretix.wikiservice.business.model.SubscriptionState.FAVORITE_WITH_NOTIFICATIONS ) THEN true ELSE false END as isFavorited ) FROM DbWiki w LEFT JOIN DbSubscription s ON w.id = s.itemId AND s.subscriber = :profileId WHERE w.tenantId = :tenantId AND w.deletionId is null"
    )
    fun findWikiPreviewsByProfileAndTenant(
        @Param("profileId") profileId: Long,
        @Param("tenantId") tenantId: UUID,
        pageable: Pageable,
    ): Page<WikiPreview>

    /**
     * Only WRITER or MANAGER permissions make a wiki a target. An empty queryString matches every
     * title; otherwise it is matched case-insensitively anywhere in the title, e.g. 'plan' matches
     * 'Team Planning'. The result is a List, so the pageable limits the rows but no total count is
     * returned.
     */
    @Query(
        "SELECT new de.braretix.wikiservice.business.model.WikiMoveTarget( w.id as id, w.title as title )  FROM DbWiki w WHERE EXISTS ( SELECT p FROM DbPermission p WHERE w.id = p.wikiId AND p.granteeId IN :granteeIds AND p.type IN ('WRITER', 'MANAGER')) AND w.tenantId = :tenantId AND w.deletionId is null AND (:queryString = '' OR LOWER(w.title) LIKE LOWER(CONCAT('%', :queryString, '%')))"
    )
    fun findWikiMoveTargetsByRolesAndTenant(
        @Param("granteeIds") granteeIds: Set<String>,
        @Param("queryString") queryString: String,
        @Param("tenantId") tenantId: UUID,
        pageable: Pageable,
    ): List<WikiMoveTarget>

    /**
     * Tenant-wide variant of findWikiMoveTargetsByRolesAndTenant with no permission check; the
     * title filter works the same way.
     */
    @Query(
        "SELECT new de.braretix.wikiservice.business.model.WikiMoveTarget( w.id as id, w.title as title ) FROM DbWiki w WHERE w.tenantId = :tenantId AND w.deletionId is null AND (:queryString = '' OR LOWER(w.title) LIKE LOWER(CONCAT('%', :queryString, '%')))"
    )
    fun findWikiMoveTargetsByTenant(
        @Param("tenantId") tenantId: UUID,
        @Param("queryString") queryString: String,
        pageable: Pageable,
    ): List<WikiMoveTarget>

    /**
     * Combines the permission EXISTS check with the favorite-subscription join used by
     * findAllByTenantIdAndSubscriber.
     */
    @Query("SELECT w FROM DbWiki w INNER JOIN DbSubscription s ON (w.id = s.itemId AND s.itemType = 'WIKI_WIKI') WHERE EXISTS ( SELECT p FROM DbPermission p WHERE w.id = p.wikiId AND p.granteeId IN :granteeIds ) AND w.tenantId = :tenantId AND s.subscriptionState IN ('FAVORITE', 'FAVORITE_WITH_NOTIFICATIONS') AND s.subscriber = :subscriber AND w.deletionId is null")
    fun findAllByPermissionRolesAndSubscriber(
        @Param("granteeIds") granteeIds: Set<String>,
        @Param("tenantId") tenantId: UUID,
        @Param("subscriber") subscriberId: Long,
        pageable: Pageable,
    ): Page<DbWiki>

    @Deprecated("Use {@link #findByIds(Set)} instead.")
    fun findByDeletionIdIsNullAndIdIn(ids: List<UUID>): List<DbWiki>

    /**
     * Splits ids into lists of at most MAX_IN_CLAUSE_PARAMS, queries each list and keys the
     * results by id. Ids that are unknown or carry a deletionId are absent from the map, and an
     * empty set runs no query.
     */
    fun findByIds(ids: Set<UUID>): Map<UUID, DbWiki> {
        // query in chunks to keep the IN clause small
        return ids.chunked(MAX_IN_CLAUSE_PARAMS).flatMap { findByDeletionIdIsNullAndIdIn(it) }
            .associateBy { it.id }
    }

    fun findAllByDeletionId(deletionId: UUID): Set<DbWiki>

    @Transactional
    fun deleteAllByDeletionIds(deletionIds: Set<UUID>) {
        deletionIds.chunked(MAX_IN_CLAUSE_PARAMS).forEach { deleteAllByDeletionIdIn(it) }
    }

    @Deprecated("Do not use this function directly. Use {@link #deleteAllByDeletionIds(Set)} instead.")
    fun deleteAllByDeletionIdIn(deletionIds: List<UUID>)

    /**
     * Updates the updatedAt field and modifiedBy of a wiki.
     *
     * @param wikiId the id of the wiki
     * @param updatedBy the id of the profile that updated the wiki
     * @param updatedAt the new updatedAt timestamp
     */
    @Transactional
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(
        """
            UPDATE DbWiki w
            SET w.updatedAt = :updatedAt,
                w.modifiedBy = :updatedBy
            WHERE w.id = :wikiId
        """
    )
    /**
     * This bulk JPQL update bypasses loaded entities. flushAutomatically writes pending changes
     * first so they are not overwritten or lost, and clearAutomatically empties the persistence
     * context afterwards so later reads see the new values rather than stale cached entities. Rows
     * with a deletionId are updated too.
     */
    fun setUpdatedStatus(
        @Param("wikiId") wikiId: UUID,
        @Param("updatedBy") updatedBy: Long,
        @Param("updatedAt") updatedAt: Instant,
    )

    @Query(
        "SELECT w.id FROM DbWiki w",
    )
    /**
     * Returns the ids of all wikis, including those with a deletionId, fetched from the driver
     * 1000 rows at a time. As a Spring Data stream, it must be consumed inside an open transaction
     * and closed after use.
     */
    @QueryHints(QueryHint(name = "org.hibernate.fetchSize", value = "1000"))
    fun streamAllIds(): Stream<UUID>

    @Query(
        "SELECT new kotlin.Pair(w.id, w.tenantId) FROM DbWiki w",
    )
    /**
     * A constructor expression builds one kotlin.Pair of id and tenantId per row. The hints keep
     * the results out of the query cache and load them read-only, so Hibernate does not track them
     * for dirty checking.
     */
    @QueryHints(
        QueryHint(name = "org.hibernate.fetchSize", value = "1000"),
        QueryHint(name = "org.hibernate.cacheable", value = "false"),
        QueryHint(name = "org.hibernate.readOnly", value = "true")
    )
    fun streamAllIdsAndTenantsOfAllWikis(): Stream<Pair<UUID, UUID>>
}
