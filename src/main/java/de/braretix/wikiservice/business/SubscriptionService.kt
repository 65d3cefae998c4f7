/*
 * Stores and reads the subscription state of a profile for articles, chapters and wikis.
 * setSubscription builds an entity from its arguments and saves it. The read methods never write:
 * when no row is found they return a NONE subscription built in memory. readWikis resolves many
 * wikis with one repository query and fills the gaps with NONE.
 */
package de.braretix.wikiservice.business

import de.braretix.permission.client.model.Role
import de.braretix.wikiservice.business.model.Subscription
import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.SubscriptionRepository
import de.braretix.wikiservice.persistence.model.DbSubscription
import de.braretix.wikiservice.persistence.model.DbSubscription.Companion.toSubscription
import java.time.Instant
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Service

@Service
class SubscriptionService(
    private val subscriptionRepository: SubscriptionRepository,
) {
    fun setSubscription(itemId: ItemId, subscriber: ProfileId, subscriptionState: SubscriptionState): Subscription {
        // The item kind from itemId.type() is stored along with the raw id.
        val dbSubscription = DbSubscription(subscriber.id, itemId.id, itemId.type(), subscriptionState)
        return subscriptionRepository.save(dbSubscription).toSubscription()
    }

    fun readArticle(articleId: ArticleId, subscriber: ProfileId): Subscription = read(articleId, subscriber)
    fun readChapter(chapterId: ChapterId, subscriber: ProfileId): Subscription = read(chapterId, subscriber)
    fun readWiki(wikiId: WikiId, subscriber: ProfileId): Subscription = read(wikiId, subscriber)
    fun readWikis(wikiIds: Set<WikiId>, subscriber: ProfileId, subscriberRoles: Set<Role>): Map<WikiId, Subscription> {
        // Roles become grantee ids, and the query gets them together with the profile id and the
        // wiki ids.
        val subscriberGrantees = subscriberRoles.map { GranteeId.toGranteeId(it).granteeId }.toSet()
        val subscriptions = subscriptionRepository
            .findAllByWikiPermissionRoles(
                subscriber.id,
                subscriberGrantees,
                wikiIds.map { it.id }.toSet()
            )
            .map { it.toSubscription() }
        // Every requested wiki gets an entry. Wikis with no match get NONE, and when several rows
        // match one wiki, the first one wins.
        return wikiIds.associateWith { wikiId ->
            subscriptions.firstOrNull { it.itemId == wikiId }
                ?: Subscription(subscriber, wikiId, SubscriptionState.NONE)
        }
    }

    private fun read(itemId: ItemId, subscriber: ProfileId): Subscription {
        // The lookup uses the subscriber and the item id only, not the item type.
        val dbSubscription = subscriptionRepository.findBySubscriberAndItemId(subscriber.id, itemId.id) ?: DbSubscription(subscriber.id, itemId.id, itemId.type(), SubscriptionState.NONE).also {
            // Timestamps are set by hand because this fallback entity is never saved.
            it.createdAt = Instant.now()
            it.updatedAt = Instant.now()
        }
        return dbSubscription.toSubscription()
    }

    fun getSubscribedItems(page: Int, pageSize: Int, user: ProfileId): Page<Subscription> {
        // Results are newest first by createdAt, and page is zero-based as PageRequest expects.
        val contentPage = subscriptionRepository.findSubscriptionBySubscriber(user.id, PageRequest.of(page, pageSize, Sort.by(Sort.Direction.DESC, "createdAt")))
        return contentPage.map { it.toSubscription() }
    }
}
