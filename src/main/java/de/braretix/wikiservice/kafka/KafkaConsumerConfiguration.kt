/*
 * Declares one batch listener container factory for each kind of consumed record, each pairing a
 * consumer group id with key and value deserializers. All of them go through
 * defaultKafkaListenerContainerFactory. That method starts from Spring Boot's consumer properties
 * with manual commits and applies per-factory overrides for poll size and fetch wait. It also
 * wraps both deserializers in ErrorHandlingDeserializer and installs an error handler that retries
 * with exponential backoff.
 */
package de.braretix.wikiservice.kafka

import de.braretix.wikiservice.kafka.model.KafkaProfile
import de.braretix.wikiservice.kafka.model.KafkaTenant
import de.braretix.wikiservice.kafka.model.KafkaUserGroup
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.UserGroupId
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.StringDeserializer
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.kafka.autoconfigure.KafkaProperties
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.DependsOn
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory
import org.springframework.kafka.core.DefaultKafkaConsumerFactory
import org.springframework.kafka.listener.DefaultErrorHandler
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer
import org.springframework.util.backoff.ExponentialBackOff
import java.time.Duration
import java.util.Properties
import java.util.UUID

/**
 * This class configures the kafka consumer.
 */
@Configuration
@DependsOn("liquibase")
class KafkaConsumerConfiguration (
    @param:Value("\${kafka.consumerMaxChunkSize:100}")
    private val defaultMaxChunkSize: Int,
    private val kafkaProperties: KafkaProperties
) {

    /**
     * This group id is fixed, so several running instances share the group's partitions and each
     * record goes to only one instance.
     */
    @Bean
    fun profileConsumerFactory(): ConcurrentKafkaListenerContainerFactory<ProfileId, KafkaProfile> {
        return defaultKafkaListenerContainerFactory(
            "just.wiki-service.profileConsumer",
            ProfileIdDeserializer, ProfileSerde
        )
    }

    @Bean
    fun tenantsConsumerFactory(): ConcurrentKafkaListenerContainerFactory<TenantId, String> {
        return defaultKafkaListenerContainerFactory(
            "just.wiki-service.tenantsConsumer",
            TenantIdDeserializer, StringDeserializer()
        )
    }

    @Bean
    fun tenantsDeeplKeyConsumerFactory(): ConcurrentKafkaListenerContainerFactory<TenantId, KafkaTenant> {
        // The random UUID suffix gives every application start its own consumer group. Each
        // instance therefore receives all tenant records, reading from the earliest offset because
        // a new group has no committed offsets.
        return defaultKafkaListenerContainerFactory(
            "just.wiki-service.deepl.tenantsConsumer_" + UUID.randomUUID().toString(),
            TenantIdDeserializer, KafkaTenantDeserializer
        )
    }

    @Bean
    fun tenantsAiAssistantConsumerFactory(): ConcurrentKafkaListenerContainerFactory<TenantId, KafkaTenant> {
        // This group is also separate from the DeepL tenant group, so both listeners consume the
        // same records independently.
        return defaultKafkaListenerContainerFactory(
            "just.wiki-service.ai.tenantsConsumer_" + UUID.randomUUID().toString(),
            TenantIdDeserializer, KafkaTenantDeserializer
        )
    }

    @Bean
    fun userGroupConsumerFactory(): ConcurrentKafkaListenerContainerFactory<UserGroupId, KafkaUserGroup> {
        return defaultKafkaListenerContainerFactory(
            "just.wiki-service.userGroupConsumer",
            UserGroupIdDeserializer, UserGroupSerde
        )
    }

    /**
     * This factory overrides the poll size and fetch wait. With the defaults, a poll returns up to
     * 100 records, and the broker holds a fetch for at most 500 ms while waiting for data.
     */
    @Bean
    fun searchUpdateIndexConsumerFactory(
        @Value("\${kafka.updateSearchIndex.chunkSize:100}") searchMaxChunkSize: Int,
        @Value("\${kafka.updateSearchIndex.timeout:500}") maxTimeout: Int
    ): ConcurrentKafkaListenerContainerFactory<String, String> {
        return defaultKafkaListenerContainerFactory(
            "just.wiki-service.search.updateIndexConsumer", StringDeserializer(), StringDeserializer(),
            maxChunkSize = searchMaxChunkSize, maxTimeout = maxTimeout
        )
    }

    /**
     * The group id set here replaces any group id coming from the Spring properties.
     */
    private fun defaultConsumerConfig(
        autoOffsetReset: String,
        groupId: String,
        maxChunkSize: Int = defaultMaxChunkSize
    ): Properties {
        val props = Properties()
        props.putAll(kafkaProperties.buildConsumerProperties())
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false")
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, autoOffsetReset)
        props.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, maxChunkSize)
        props.put(ConsumerConfig.GROUP_ID_CONFIG, groupId)
        return props
    }

    private fun <K : Any, V : Any> defaultKafkaListenerContainerFactory(
        groupId: String,
        keyDeserializer: Deserializer<K>,
        valueDeserializer: Deserializer<V>,
        autoOffsetReset: String = "earliest",
        maxChunkSize: Int? = null,
        maxTimeout: Int? = null
    ): ConcurrentKafkaListenerContainerFactory<K, V> {
        val factory = ConcurrentKafkaListenerContainerFactory<K, V>()
        // Properties is a Hashtable and so a MutableMap. The assignments below overwrite values
        // already set by defaultConsumerConfig.
        val config = defaultConsumerConfig(autoOffsetReset, groupId) as MutableMap<String, Any>
        if (maxChunkSize != null) {
            config[ConsumerConfig.MAX_POLL_RECORDS_CONFIG] = maxChunkSize
        }
        if (maxTimeout != null) {
            config[ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG] = maxTimeout
        }
        // In batch mode the listener methods receive all records of one poll together as a list.
        factory.setBatchListener(true)
        // A failing batch is retried with growing delays until one hour has elapsed in total.
        // After that, DefaultErrorHandler stops retrying that record.
        val backOff = ExponentialBackOff()
        backOff.maxElapsedTime = Duration.ofHours(1).toMillis()
        factory.setCommonErrorHandler(DefaultErrorHandler(backOff))
        // ErrorHandlingDeserializer catches exceptions from the wrapped deserializers, so a record
        // that cannot be read is passed to the error handler instead of failing every poll.
        val consumerFactory = DefaultKafkaConsumerFactory(
            config,
            ErrorHandlingDeserializer(keyDeserializer),
            ErrorHandlingDeserializer(valueDeserializer)
        )
        factory.setConsumerFactory(consumerFactory)
        return factory
    }
}
