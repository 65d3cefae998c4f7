package de.braretix.search.shared.config

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.search.shared.SolrIndexQueue

import org.springframework.context.annotation.Bean

/**
 * Configures a `SolrIndexQueue` bean
 */
internal class SolrIndexQueueConfiguration {

    /**
     * @return a `SolrIndexQueue` instance
     */
    @Bean
    fun solrIndexQueue(kafkaProducer: KafkaCleaningProducer<String, String>)
        : SolrIndexQueue = SolrIndexQueue(kafkaProducer)
}
