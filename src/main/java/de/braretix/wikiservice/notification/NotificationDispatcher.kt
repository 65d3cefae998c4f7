/*
 * Turns published article versions into one notification for subscribers. The listener runs
 * asynchronously in a read-only transaction. It reads the article and collects profiles subscribed
 * to it with notifications. It passes them through authorizationService.filterUsersMayReadWiki for
 * the article's wiki and drops the updater. If anyone remains, it builds a notification with
 * German and English texts, a truncated title and a JSON payload of version ids, and hands it to
 * the producer.
 */
package de.braretix.wikiservice.notification

import de.braretix.notificationclient.NotificationProducer
import de.braretix.notificationclient.model.Notification
import de.braretix.notificationclient.model.NotificationType
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.business.ArticleService
import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.business.model.Article
import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionPublishedEvent
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.SubscriptionRepository
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.context.support.ResourceBundleMessageSource
import org.springframework.scheduling.annotation.Async
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import tools.jackson.databind.ObjectMapper
import java.time.Instant
import java.util.Locale
import java.util.UUID

@Service
class NotificationDispatcher(
    private val notificationProducer: NotificationProducer,
    private val articleService: ArticleService,
    private val subscriptionRepository: SubscriptionRepository,
    private val authorizationService: AuthorizationService,
    private val wikiService: WikiService,
    private val profileService: ProfileService,
    private val resourceBundle: ResourceBundleMessageSource,
    private val objectMapper: ObjectMapper,
) {


    @Async
    @EventListener
    @Transactional(readOnly = true)
    fun handleArticleVersionPublished(event: ArticleVersionPublishedEvent) {
        // Events flagged not to notify end here, before any lookup.
        if (!event.sendNotification) {
            return
        }
        val article = articleService.read(event.articleId)
        val receivers: Set<String> = this.determineReceivers(
            article.wikiId,
            event.articleId,
            event.updater
        )
        // With no receivers, the wiki is never read and nothing is sent.
        if (receivers.isEmpty()) {
            LOG.debug("No subscribed users with read permission for article {}", event.articleId)
            return
        }
        val wiki = wikiService.read(article.wikiId)
        val notification = this.buildNotification(event, article, wiki, receivers)
        notificationProducer.dispatchNotification(notification)
        LOG.debug(
            "Sent notification for article version {} to {} subscribers",
            event.id,
            receivers.size
        )
    }

    /**
     * Only subscriptions on the article itself in state FAVORITE_WITH_NOTIFICATIONS count.
     * Subscriber numbers are deduplicated and turned into ProfileIds before the permission call.
     * The updater is then removed so they get no notice of their own version, and the rest are
     * returned as strings.
     */
    private fun determineReceivers(
        wikiId: WikiId,
        articleId: ArticleId,
        updater: ProfileId
    ): Set<String> {
        return subscriptionRepository.findByItemIdAndSubscriptionState(
            articleId.id, SubscriptionState.FAVORITE_WITH_NOTIFICATIONS)
            .map { it.subscriber }
            .toSet()
            .map { id -> ProfileId(id) }
            .toSet()
            .let { profileIds ->
                authorizationService.filterUsersMayReadWiki(wikiId, profileIds)
            }
            .filter { it != updater }
            .map { it.toString() }
            .toSet()
    }

    /**
     * English is the fallback: the default text and the mail author name use the English entries,
     * while every locale goes into the localized text map. The tenant comes from the wiki, and the
     * wiki title is the mail container name. Each call gets a new random notification id and the
     * current time.
     */
    private fun buildNotification(
        event: ArticleVersionPublishedEvent,
        article: Article,
        wiki: Wiki,
        receivers: Set<String>
    ): Notification {
        val localizedAuthorNames = getLocalizedAuthorNames(event.updater)
        val authorName = localizedAuthorNames.getValue(Locale.ENGLISH)
        val truncatedTitle = truncateTitle(event.title)
        val localizedText = getLocalizedText(localizedAuthorNames)
        val payload = buildPayload(event)

        return Notification.builder(
            wiki.tenantId.id,
            APP_ID,
            truncatedTitle,
            localizedText.getValue(Locale.ENGLISH),
            NotificationType.WIKI_ARTICLE_VERSION_PUBLISHED
        )
            .withLocalizedText(localizedText)
            .withId(UUID.randomUUID())
            .withReceivers(receivers)
            .withTimestamp(Instant.now())
            .withTargetId(article.id.toString())
            .withDefaultMailContainerName(wiki.title)
            .withMailAuthorName(authorName)
            .withPayload(payload)
            .build()
    }

    /**
     * One profile lookup serves all locales: a known full name is used unchanged everywhere,
     * otherwise each locale gets its own authorUnknown message.
     */
    private fun getLocalizedAuthorNames(updater: ProfileId): Map<Locale, String> {
        val profile = profileService.findById(updater)
        val fullName = profile?.fullName
        return LOCALES.associateWith { locale ->
            fullName
                ?: resourceBundle.getMessage(
                    "wiki.notification.articleVersionPublished.authorUnknown",
                    arrayOf(),
                    locale
                )
        }
    }

    /**
     * getValue needs an entry for every locale in LOCALES, which getLocalizedAuthorNames always
     * supplies.
     */
    private fun getLocalizedText(authorNames: Map<Locale, String>): Map<Locale, String> {
        return LOCALES.associateWith { locale ->
            resourceBundle.getMessage(
                "wiki.notification.articleVersionPublished.text",
                arrayOf(authorNames.getValue(locale)),
                locale
            )
        }
    }

    /**
     * A missing previous version is written as JSON null, e.g.
     * {"versionId":"…","previousVersionId":null}.
     */
    private fun buildPayload(
        event: ArticleVersionPublishedEvent
    ): String {
        val map = mapOf(
            "versionId" to event.id.toString(),
            "previousVersionId" to event.previousArticleVersionId?.toString()
        )
        return objectMapper.writeValueAsString(map)
    }

    companion object {
        private const val MAX_NOTIFICATION_TITLE_LENGTH = 150
        /**
         * Every locale listed here needs both message keys in the bundle, or getMessage throws.
         */
        private val LOCALES: List<Locale> = listOf(Locale.GERMAN, Locale.ENGLISH)
        private val LOG: Logger = LoggerFactory.getLogger(NotificationDispatcher::class.java)
        private const val APP_ID = "wiki"

        /**
         * Titles over 150 chars are cut to 147 plus "...", giving exactly 150; a 200-char title
         * keeps its first 147 chars.
         */
        private fun truncateTitle(title: String): String {
            return if (title.length <= MAX_NOTIFICATION_TITLE_LENGTH) {
                title
            } else {
                val ellipsis = "..."
                title.take(MAX_NOTIFICATION_TITLE_LENGTH - ellipsis.length) + ellipsis
            }
        }
    }
}
