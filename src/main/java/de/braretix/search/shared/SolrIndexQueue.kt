package de.braretix.search.shared

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.search.shared.kafka.SharedSearchObjectMapper
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.SolrIndexInstruction
import de.braretix.search.shared.model.SolrIndexType
import org.apache.kafka.clients.producer.ProducerRecord

/**
 * Puts index instructions on the queue topic as JSON, keyed by search type so the instructions of
 * one type stay in order.
 */
class SolrIndexQueue(
    private val kafkaProducer: KafkaCleaningProducer<String, String>,
) {
    /**
     * One FULL instruction holds all the ids. Using the type name as the record key sends every
     * instruction of one type to the same partition. An empty id list is still sent.
     */
    fun queueFullIndex(ids: List<SearchableId>, type: SearchType) {
        kafkaProducer.send(
            ProducerRecord(
                TOPIC,
                type.name,
                SharedSearchObjectMapper.writeValueAsString(SolrIndexInstruction(SolrIndexType.FULL, setOf(type), ids))
            )
        )
    }

    companion object {
        const val TOPIC = "just.search-service.solr.index.queue"
    }
}
