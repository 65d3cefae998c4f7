/*
 * Builds a batch Kafka listener container factory whose consumer group comes from the app that the
 * SolrIndexDataLoader reports. solrIndexQueueConsumerFactory turns the app name into a group id
 * and passes string deserializers, a chunk size and a fetch timeout to
 * defaultKafkaListenerContainerFactory. That method lays these values over the base properties
 * from defaultConsumerConfig. It then attaches a retrying error handler and a consumer factory.
 * Bootstrap servers and the fallback chunk size are injected once through the constructor and
 * shared by every factory built here.
 */
package de.braretix.search.shared.kafka

import de.braretix.search.shared.SolrIndexDataLoader

import java.time.Duration
import java.util.Properties

import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.StringDeserializer
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean
import org.springframework.context.annotation.Bean
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.listener.DefaultErrorHandler
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer
import org.springframework.util.backoff.ExponentialBackOff

/**
 * Configures a kafka listener container factory for the `SolrIndexQueue`,
 * with a consumer group for the app handled by the `SolrIndexDataLoader`
 */
internal class KafkaConfiguration(
    @Value("\${spring.kafka.bootstrap-servers}")
    private val bootstrapServers: String,
    @Value("\${kafka.consumer-max-chunk-size:100}")
    private val defaultMaxChunkSize: Int
) {

    /**
     * @return the kafka listener container factory for the solr index queue
     */
    @Bean
    @ConditionalOnBean(SolrIndexDataLoader::class)
    fun solrIndexQueueConsumerFactory(solrIndexDataLoader: SolrIndexDataLoader,
                                      @Value("\${kafka.search-service.index.queue.chunk-size:1000}")
                                      maxChunkSize: Int,
                                      @Value("\${kafka.search-service.index.queue.timeout:1000}")
                                      maxTimeout: Int)
        = solrIndexDataLoader.handledApp().name.lowercase().let {
        // An app named "SHOP" gives the group id
        // just.search-service.index.queue.shop.updateIndexConsumer. Consumers for different apps
        // therefore form separate groups and each group receives every record, while instances of
        // the same app split the partitions.
        defaultKafkaListenerContainerFactory(
            "just.search-service.index.queue.$it.updateIndexConsumer",
            StringDeserializer(),
            StringDeserializer(),
            maxChunkSize,
            maxTimeout,
        )
    }

    /**
     * Holds the base consumer properties, which the caller may override.
     */
    private fun defaultConsumerConfig(groupId: String?) = Properties().apply {
        put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, this@KafkaConfiguration.bootstrapServers)
        // Because auto-commit is off, offsets are committed by the listener container and not by
        // the client's timer.
        put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false")
        // With the earliest reset, a group that has no stored offset starts from the oldest record
        // still retained.
        put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest")
        put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, defaultMaxChunkSize)
        // If groupId is null, no group id is set.
        groupId?.let { put(ConsumerConfig.GROUP_ID_CONFIG, groupId) }
    }

    /**
     * @return the default kafka listener container factory instance
     */
    private fun <K : Any, V : Any> defaultKafkaListenerContainerFactory(groupId: String?,
                                                            keyDeserializer: Deserializer<K>,
                                                            valueDeserializer: Deserializer<V>,
                                                            maxChunkSize: Int? = null,
                                                            maxTimeout: Int? = null)
        = ConcurrentKafkaListenerContainerFactory<K, V>().also { kafkaListenerContainerFactory ->
        val backOff = ExponentialBackOff()
        // This caps the total retry time at 3,600,000 ms.
        backOff.maxElapsedTime = Duration.ofHours(1).toMillis()
        (defaultConsumerConfig(groupId) as MutableMap<String, Any>).apply {
            // solrIndexQueueConsumerFactory always passes a value here, so the queue setting
            // (default 1000) replaces the constructor's kafka.consumer-max-chunk-size (default
            // 100).
            maxChunkSize?.let {
                // chunk size
                put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, maxChunkSize)
            }
            // With the default of 1000, the broker answers a fetch after at most one second even
            // if too little data has arrived.
            maxTimeout?.let {
                // wait for min bytes if not yet reached chunk max
                put(ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG, maxTimeout)
            }
        }.let {
            // In batch mode, listener methods receive the whole polled list, up to
            // max.poll.records, instead of one record per call.
            kafkaListenerContainerFactory.setBatchListener(true)
            // Failed batches are retried with exponential back-off between attempts for up to one
            // hour before the default error handler gives up.
            kafkaListenerContainerFactory.setCommonErrorHandler(DefaultErrorHandler(backOff))
            // Wrapping the deserializers in ErrorHandlingDeserializer sends an unreadable key or
            // value to the error handler instead of letting it throw inside the poll loop.
            kafkaListenerContainerFactory.setConsumerFactory(DefaultKafkaConsumerFactory(
                it,
                ErrorHandlingDeserializer(keyDeserializer),
                ErrorHandlingDeserializer(valueDeserializer),
            ))
        }
    }
}
