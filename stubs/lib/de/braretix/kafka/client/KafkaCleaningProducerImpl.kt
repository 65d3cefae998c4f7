// Stand-in for the maker's Kafka client library (de.braretix.kafka.client), which no registry serves.
package de.braretix.kafka.client

import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.Callback
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.Producer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.clients.producer.RecordMetadata
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.StringDeserializer
import java.time.Duration
import java.time.Instant
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future

/**
 * Delegates to [producer]; for cleaning it reads the topic back from the start with a consumer made by
 * [consumerFactory] (no consumer group), polling with [pollTimeout].
 * Declared over `K & Any`/`V & Any` so a `KafkaCleaningProducerImpl<String?, String?>` is a `KafkaCleaningProducer<String, String>`.
 */
@Suppress("UNCHECKED_CAST")
class KafkaCleaningProducerImpl<K, V>(
    private val producer: KafkaProducer<K, V>,
    private val consumerFactory: (KafkaProducer<K, V>) -> Consumer<K, V>,
    private val pollTimeout: Duration,
) : KafkaCleaningProducer<K & Any, V & Any>, Producer<K & Any, V & Any> by (producer as Producer<K & Any, V & Any>) {

    /** Keys sent per topic while a republish of that topic runs. */
    private val republishing = ConcurrentHashMap<String, MutableSet<Any>>()

    override fun send(record: ProducerRecord<K & Any, V & Any>): Future<RecordMetadata> = send(record, null)

    override fun send(record: ProducerRecord<K & Any, V & Any>, callback: Callback?): Future<RecordMetadata> {
        record.key()?.let { republishing[record.topic()]?.add(it) }
        return (producer as Producer<K & Any, V & Any>).send(record, callback)
    }

    override fun republish(topic: String, select: (K & Any) -> Boolean, block: () -> Unit) {
        val sent = ConcurrentHashMap.newKeySet<Any>()
        check(republishing.putIfAbsent(topic, sent) == null) { "$topic is already being republished" }
        try {
            block()
            flush()
        } finally {
            republishing.remove(topic)
        }
        readLiveKeys(topic).filter { select(it) && it !in sent }
            .forEach { send(ProducerRecord<K & Any, V & Any>(topic, it, null)) }
        flush()
    }

    /** The keys of [topic] whose latest record is not a tombstone. */
    private fun readLiveKeys(topic: String): Set<K & Any> {
        val live = LinkedHashSet<K & Any>()
        consumerFactory(producer).use { consumer ->
            val partitions = consumer.partitionsFor(topic).map { TopicPartition(topic, it.partition()) }
            consumer.assign(partitions)
            consumer.seekToBeginning(partitions)
            val end = consumer.endOffsets(partitions)
            val deadline = Instant.now().plusSeconds(30)
            while (partitions.any { consumer.position(it) < end.getValue(it) }) {
                check(Instant.now().isBefore(deadline)) { "timed out reading $topic" }
                for (record in consumer.poll(pollTimeout)) {
                    val key = record.key() ?: continue
                    if (record.value() == null) live.remove(key) else live.add(key)
                }
            }
        }
        return live
    }

    companion object {
        /** A String consumer for reading topics back; [props] need no group id. */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun createStringConsumer(producer: KafkaProducer<String?, String?>, props: Properties): Consumer<String?, String?> =
            KafkaConsumer(props, StringDeserializer(), StringDeserializer())
    }
}
