/*
 * Creates the shared string KafkaCleaningProducer bean unless just.kafka.enabled is set to
 * something other than "true". The bean combines producer and consumer properties from
 * KafkaConfigurationProvider. Spring calls close on this bean at context shutdown, and
 * ClosingKafkaProducer limits that close to one minute.
 */
package de.braretix.wikiservice.kafka

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.kafka.client.KafkaCleaningProducerImpl
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.common.serialization.StringSerializer
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import java.time.Duration
import java.util.Properties
import java.util.concurrent.TimeUnit

/**
 * This class configures the kafka producer.
 */
@Configuration
class KafkaProducerConfiguration {

    @Bean(name = [KafkaConfigurationProvider.KAFKA_STRING_PRODUCER], destroyMethod = "close")
    @ConditionalOnProperty(
        value = ["just.kafka.enabled"],
        havingValue = "true", matchIfMissing = true
    )
    fun createStringProducer(kafkaConfigurationProvider: KafkaConfigurationProvider): KafkaCleaningProducer<String,
            String>? {
        val props = kafkaConfigurationProvider.producerConfig()
        val consumerProps = kafkaConfigurationProvider.consumerConfig(null)
        // When no bootstrap servers are configured, either property set is null and no producer or
        // consumer is built.
        return if (consumerProps == null || props == null) {
            null
        } else KafkaCleaningProducerImpl<String?, String?>(
            ClosingKafkaProducer(props),
            { producer: KafkaProducer<String?, String?> ->
                KafkaCleaningProducerImpl.createStringConsumer(
                    producer,
                    consumerProps
                )
            },
            Duration.ofMillis(1)
        )
    }

    class ClosingKafkaProducer(properties: Properties) :
        KafkaProducer<String?, String?>(properties, StringSerializer(), StringSerializer()) {
        /**
         * A plain close() would wait until all pending sends finish. This override waits at most
         * one minute during shutdown.
         */
        override fun close() {
            super.close(Duration.ofMillis(TimeUnit.MINUTES.toMillis(1)))
        }
    }
}
