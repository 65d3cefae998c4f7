/*
 * Turns wiki, article and chapter change events into search-index work along two paths: each
 * handler publishes the changed id to a Kafka topic and then asks the Solr index queue for a full
 * index of that entity. Spring routes each published event to the listener whose parameter type
 * matches, and with async support enabled the handler runs on an executor thread rather than the
 * publisher's. Which private queueFullIndex overload runs, and so which SearchType is sent, is
 * fixed at compile time by the static type of the event's id. Permission changes also publish
 * every descendant id, while reindex only publishes to the topic and queues nothing.
 */
package de.braretix.wikiservice.search.update

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.search.shared.SolrIndexQueue
import de.braretix.search.shared.model.SearchType
import de.braretix.wikiservice.business.AncestorService
import de.braretix.wikiservice.model.AbstractId
import de.braretix.wikiservice.model.ArticleCreatedEvent
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleUpdatedEvent
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ChapterModifiedEvent
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.model.WikiModifiedEvent
import de.braretix.wikiservice.model.WikiPermissionModifiedEvent
import de.braretix.wikiservice.util.toSearchableId
import org.apache.kafka.clients.producer.ProducerRecord
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.event.EventListener
import org.springframework.scheduling.annotation.Async
import org.springframework.stereotype.Service

@Service
class UpdateSearchIndexProducer @Autowired constructor(
    private val kafkaProducer: KafkaCleaningProducer<String, String>,
    private val ancestorService: AncestorService,
    private val solrIndexQueue: SolrIndexQueue
) {

    /**
     * Wiki modified event listener
     */
    @Async
    @EventListener
    fun handleWikiModified(evt: WikiModifiedEvent) {
        send(evt.id)
        queueFullIndex(evt.id)
    }

    /**
     * Article created event listener
     */
    @Async
    @EventListener
    fun handleArticleCreated(evt: ArticleCreatedEvent) {
        send(evt.id)
        queueFullIndex(evt.id)
    }

    /**
     * Article updated event listener
     */
    @Async
    @EventListener
    fun handleArticleUpdated(evt: ArticleUpdatedEvent) {
        send(evt.id)
        queueFullIndex(evt.id)
    }

    /**
     * Chapter modified event listener
     */
    @Async
    @EventListener
    fun handleChapterModified(evt: ChapterModifiedEvent) {
        send(evt.id)
        queueFullIndex(evt.id)
    }

    /**
     * Wiki permission modified event listener
     */
    @Async
    @EventListener
    fun handleWikiPermissionModified(evt: WikiPermissionModifiedEvent) {
        (ancestorService.getDescendants(evt.id) + evt.id).forEach { send(it) }
        // Only the changed entity itself is queued for a full index; its descendants reach the
        // search side solely through the topic messages sent just above.
        queueFullIndex(evt.id)
    }

    /**
     * Reindex request topic
     */
    companion object {
        /**
         * Every record from send goes to this single topic, whatever kind of id it carries.
         */
        const val TOPIC = "just.wiki-service.search.updateIndex"
    }

    /**
     * Triggers a solr index update for the passed entities.
     */
    fun reindex(ids: Set<AbstractId>) {
        // Unlike the event handlers, this path never touches solrIndexQueue, so callers get topic
        // messages only.
        ids.forEach { send(it) }
    }

    private fun send(id: AbstractId) {
        // Key and value are both the id's string form, so under Kafka's default partitioner all
        // updates for one entity land on the same partition and keep their order.
        kafkaProducer.send(
            ProducerRecord(
                TOPIC,
                id.toString(),
                id.toString()
            )
        )
    }

    /**
     * Queues a full index of this wiki.
     */
    private fun queueFullIndex(wikiId: WikiId) {
        // The three overloads differ only in the SearchType they pass, and each wraps one id in a
        // single-element list.
        solrIndexQueue.queueFullIndex(listOf(wikiId.toSearchableId()), SearchType.WIKI_WIKI)
    }

    /**
     * Queues a full index of this chapter.
     */
    private fun queueFullIndex(chapterId: ChapterId) {
        solrIndexQueue.queueFullIndex(listOf(chapterId.toSearchableId()), SearchType.WIKI_CHAPTER)
    }

    /**
     * Queues a full index of this article.
     */
    private fun queueFullIndex(articleId: ArticleId) {
        solrIndexQueue.queueFullIndex(listOf(articleId.toSearchableId()), SearchType.WIKI_ARTICLE)
    }

}
