/*
 * Builds Kafka consumer and producer property sets from Spring Boot's Kafka properties plus fixed
 * overrides. Each method returns null when no bootstrap servers are configured.
 * KafkaProducerConfiguration calls both methods and builds no producer if either returns null.
 */
package de.braretix.wikiservice.kafka

import com.google.common.base.Strings
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.producer.ProducerConfig
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.kafka.autoconfigure.KafkaProperties
import org.springframework.context.annotation.DependsOn
import org.springframework.stereotype.Service
import java.util.Properties

@Service
@DependsOn("liquibase")
class KafkaConfigurationProvider(
    @param:Value("\${spring.kafka.bootstrapServers}")
    private val bootstrapServers: String?, @param:Value("\${kafka.consumerMaxChunkSize:100}")
    private val maxChunkSize: Int,
    private val kafkaProperties: KafkaProperties
) {
    fun consumerConfig(groupId: String?): Properties? {
        // A missing or empty bootstrap servers value disables both configs.
        if (Strings.isNullOrEmpty(bootstrapServers)) {
            return null
        }
        val props = Properties()
        props.putAll(kafkaProperties.buildConsumerProperties())
        // Offsets are never committed automatically. A group with no committed offset starts from
        // the oldest record, and each poll returns at most maxChunkSize records, 100 by default.
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false")
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest")
        props.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, maxChunkSize)
        // A null group id leaves any group id from the base Spring properties in place.
        if (groupId != null) {
            props.put(ConsumerConfig.GROUP_ID_CONFIG, groupId)
        }
        return props
    }

    fun producerConfig(): Properties? {
        if (Strings.isNullOrEmpty(bootstrapServers)) {
            return null
        }
        val props = Properties()
        props.putAll(kafkaProperties.buildProducerProperties())
        // Every write waits for all in-sync replicas and is not retried. With a 1 ms linger,
        // records sent within one millisecond can share a batch of up to 16384 bytes.
        props.put(ProducerConfig.ACKS_CONFIG, "all")
        props.put(ProducerConfig.RETRIES_CONFIG, 0)
        props.put(ProducerConfig.BATCH_SIZE_CONFIG, KAFKA_PRODUCER_BATCH_SIZE)
        props.put(ProducerConfig.LINGER_MS_CONFIG, 1)
        props.put(ProducerConfig.BUFFER_MEMORY_CONFIG, KAFKA_PRODUCER_BUFFER_MEMORY)
        return props
    }

    companion object {
        const val KAFKA_STRING_PRODUCER: String = "KAFKA_STRING_PRODUCER"
        /**
         * 33554432 bytes is 32 MiB of send buffer, and 16384 bytes is 16 KiB per batch.
         */
        private const val KAFKA_PRODUCER_BUFFER_MEMORY = 33554432
        private const val KAFKA_PRODUCER_BATCH_SIZE = 16384
    }
}
