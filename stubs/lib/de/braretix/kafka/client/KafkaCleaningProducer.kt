// Stand-in for the maker's Kafka client library (de.braretix.kafka.client), which no registry serves.
package de.braretix.kafka.client

import org.apache.kafka.clients.producer.Producer

/**
 * A Kafka producer that can also "clean" a topic: republish a set of keys, then tombstone every key
 * of that kind which was not republished.
 */
interface KafkaCleaningProducer<K, V> : Producer<K, V> {
    /**
     * Runs [block], which republishes records to [topic] through this producer, then sends a tombstone for every key
     * of [topic] that still has a value, matches [select] and was not sent while [block] ran.
     */
    fun republish(topic: String, select: (K) -> Boolean, block: () -> Unit)
}
