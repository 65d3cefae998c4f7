/*
 * Drops records from a consumer batch whose key or value failed to deserialize, using the
 * exceptions that the deserializer stored in each record's headers. Every failure is logged with
 * its offset and partition, and the remaining records come back as a list in batch order.
 */
package de.braretix.wikiservice.util

import org.apache.kafka.clients.consumer.ConsumerRecord
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.springframework.core.log.LogAccessor
import org.springframework.kafka.support.serializer.SerializationUtils

/**
 * Keeps only the records whose key and value were deserialized without error; the others are logged and skipped.
 */
fun <K, V> ConsumerRecords<K, V>.filterAndLogDeserializationErrors(): List<ConsumerRecord<K, V>> = filter { r ->
    val keyEx = SerializationUtils.getExceptionFromHeader(r, SerializationUtils.KEY_DESERIALIZER_EXCEPTION_HEADER, LogAccessor(this::class.java))
    if (keyEx != null) {
	LogAccessor(this::class.java).error(keyEx,
	    "Skip Record at offset ${r.offset()} on partition ${r.partition()}. Failed to deserialize record key."
	)
    }
    val valueEx = SerializationUtils.getExceptionFromHeader(r, SerializationUtils.VALUE_DESERIALIZER_EXCEPTION_HEADER, LogAccessor(this::class.java))
    if (valueEx != null) {
	LogAccessor(this::class.java).error(valueEx,
	    "Skip Record at offset ${r.offset()} on partition ${r.partition()}. Failed to deserialize record value."
	)
    }
    // Both headers are checked and logged before this test, so a record failing on key and value
    // logs twice but is dropped once.
    valueEx == null && keyEx == null
}
