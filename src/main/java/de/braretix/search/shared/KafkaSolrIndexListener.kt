/*
 * Consumes batches of index instructions from a Kafka topic as JSON strings and passes them to the
 * SolrIndexHandler. Each batch is first stripped of records whose key or value failed
 * deserialization, with those failures logged as errors. The remaining values are then parsed into
 * SolrIndexInstruction objects. Values that do not parse are logged as warnings and dropped, so
 * one bad record does not stop the rest of the batch.
 */
package de.braretix.search.shared

import com.fasterxml.jackson.module.kotlin.readValue
import de.braretix.search.shared.kafka.SharedSearchObjectMapper
import de.braretix.search.shared.model.SolrIndexInstruction
import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.core.log.LogAccessor
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.kafka.support.serializer.DeserializationException
import org.springframework.kafka.support.serializer.SerializationUtils

class KafkaSolrIndexListener(
    private val solrIndexHandler: SolrIndexHandler,
) {
    companion object {
        fun ConsumerRecord<String, String>.toIndexInstruction(): SolrIndexInstruction? =
            try {
                SharedSearchObjectMapper.readValue<SolrIndexInstruction>(value())
            } catch (throwable: Throwable) {
                LOG.warn(
                    "Failed to parse record[key=${key()}, value=${value()}] to search id. We will skip this record.",
                    throwable
                )
                null
            }

        /**
         * Records whose key or value could not be deserialized carry the exception in a header.
         * Such records are logged and filtered out.
         */
        fun <K, V> ConsumerRecords<K, V>.filterAndLogDeserializationErrors(): List<ConsumerRecord<K, V>> {
            val logAccessor = LogAccessor(javaClass)
            // The key and value headers are both checked, so a record broken in both places logs
            // two errors before it is removed.
            return filter { record ->
                val keyDeserializationException: DeserializationException? =
                    SerializationUtils.getExceptionFromHeader(
                        record,
                        "springDeserializerExceptionKey",
                        logAccessor
                    )
                if (keyDeserializationException != null) {
                    logAccessor.error(
                        keyDeserializationException,
                        "Skip Record at offset ${record.offset()} on partition ${record.partition()}. " +
                                "Failed to deserialize record key."
                    )
                }
                val valueDeserializationException: DeserializationException? =
                    SerializationUtils.getExceptionFromHeader(
                        record,
                        "springDeserializerExceptionValue",
                        logAccessor
                    )
                if (valueDeserializationException != null) {
                    logAccessor.error(
                        valueDeserializationException,
                        "Skip Record at offset ${record.offset()} on partition ${record.partition()}. " +
                                "Failed to deserialize record value."
                    )
                }
                // A record is kept only when neither header held an exception.
                valueDeserializationException == null && keyDeserializationException == null
            }
        }

        private val LOG: Logger = LoggerFactory.getLogger(KafkaSolrIndexListener::class.java)
    }

    /**
     * With idIsGroup false the listener id is not used as the consumer group id, so the group
     * comes from the configuration behind the named container factory.
     */
    @KafkaListener(
        id = "solrIndexQueueConsumer",
        containerFactory = "solrIndexQueueConsumerFactory",
        topics = ["just.search-service.solr.index.queue"],
        idIsGroup = false
    )
    fun onSolrIndexQueue(records: ConsumerRecords<String, String>) {
        // Filtering runs before parsing, so toIndexInstruction only sees records whose key and
        // value were deserialized without error.
        solrIndexHandler.handleIndexInstruction(records.filterAndLogDeserializationErrors().mapNotNull { record ->
            record.toIndexInstruction()
        })
    }
}
