/*
 * Spring Data JPA repository for DbSubscription rows keyed by SubscriptionId. It mixes derived
 * queries, one JPQL query that checks wiki permissions, and default methods that wrap derived
 * queries. The wrappers either split large id sets into chunks or fix the state filter, so callers
 * use them rather than the raw queries they delegate to.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.model.SubscriptionId
import de.braretix.wikiservice.persistence.model.DbSubscription
import de.braretix.wikiservice.util.MAX_IN_CLAUSE_PARAMS
import java.util.UUID
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.stereotype.Repository

@Repository
interface SubscriptionRepository : JpaRepository<DbSubscription, SubscriptionId> {

    /**
     * The subscriber's subscriptions of those wikis on which one of the grantees holds a
     * permission.
     */
    @Query(
        "SELECT s FROM DbSubscription s WHERE EXISTS ( SELECT p FROM DbPermission p WHERE p.wikiId = s.itemId AND p.granteeId IN :granteeIds ) AND s.itemId IN :wikiIds AND s.subscriber = :subscriber"
    )
    /**
     * Keeps a subscription only if its item is in wikiIds, it belongs to the subscriber, and at
     * least one DbPermission for that wiki names a grantee from granteeIds. Unlike
     * findBySubscriberAndItems, the id set is passed in one piece.
     */
    fun findAllByWikiPermissionRoles(
        subscriber: Long,
        granteeIds: Set<String>,
        wikiIds: Set<UUID>
    ): List<DbSubscription>

    fun findBySubscriberAndItemId(subscriber: Long, itemId: UUID): DbSubscription?

    fun findByItemIdAndSubscriptionState(
        itemId: UUID,
        subscriptionState: SubscriptionState
    ): List<DbSubscription>

    @Deprecated("Do not use this function directly. Use [@link #findBySubscriberAndItems(Long, Set<ItemId>)} instead.")
    fun findBySubscriberAndItemIdIn(
        subscriber: Long,
        itemIds: Set<UUID>
    ): List<DbSubscription>

    /**
     * Splits itemIds into lists of at most MAX_IN_CLAUSE_PARAMS, runs one query per list and
     * concatenates the results; an empty set runs no query and yields an empty list.
     */
    fun findBySubscriberAndItems(
        subscriber: Long,
        itemIds: Set<UUID>
    ): List<DbSubscription> {
        // query in chunks to keep the IN clause small
        return itemIds.chunked(MAX_IN_CLAUSE_PARAMS)
            .flatMap { findBySubscriberAndItemIdIn(subscriber, it.toSet()) }
    }

    fun findBySubscriberAndSubscriptionStateIn(
        subscriber: Long,
        subscriptionStates: Set<SubscriptionState>, pageable: Pageable
    ): Page<DbSubscription>

    fun findSubscriptionBySubscriber(
        subscriber: Long,
        pageable: Pageable
    ): Page<DbSubscription> {
        // Keeps the caller's paging and fixes the state filter to
        // SubscriptionState.subscribedStates.
        return findBySubscriberAndSubscriptionStateIn(subscriber, SubscriptionState.subscribedStates, pageable)
    }
}
