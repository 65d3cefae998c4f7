// Stand-in for the maker's permission client library (de.braretix.permission.client), which no registry serves.
package de.braretix.permission.client.kafka

import de.braretix.permission.client.PermissionOffsetChecker
import org.apache.kafka.clients.producer.RecordMetadata
import java.time.Duration
import java.time.Instant
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.stream.Stream

/** What a publish call returns: the sends of its records and the checker that can tell when they were consumed. */
class OffsetHandle(val sends: List<Future<RecordMetadata>>, val checker: PermissionOffsetChecker?)

class WaitForOffsetException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** Waits until the permission service has consumed the records behind the given [OffsetHandle]s (others are ignored). */
class WaitForOffsets(handles: Stream<*>) {
    private val handles: List<OffsetHandle> = handles.toList().filterIsInstance<OffsetHandle>()

    /** Blocks at most [TIMEOUT]; throws [WaitForOffsetException] if a send failed or the offsets were not consumed in time. */
    @Throws(WaitForOffsetException::class)
    fun waitForOffsets() {
        val deadline = Instant.now() + TIMEOUT
        val pending = handles.flatMap { handle ->
            handle.sends.map { send ->
                val metadata = try {
                    send.get(Duration.between(Instant.now(), deadline).toMillis().coerceAtLeast(0), TimeUnit.MILLISECONDS)
                } catch (e: Exception) {
                    throw WaitForOffsetException("a permission record could not be sent", e)
                }
                handle.checker to metadata
            }
        }.filter { it.first != null }
            // The service consumes a partition in order, so the highest offset per partition is enough.
            .groupBy { (checker, metadata) -> Triple(checker!!, metadata.topic(), metadata.partition()) }
            .mapValues { (_, sent) -> sent.maxOf { it.second.offset() } }
            .toMutableMap()
        var lastError: Exception? = null
        while (pending.isNotEmpty()) {
            pending.entries.removeIf { (key, offset) ->
                try {
                    key.first.isConsumed(key.second, key.third, offset)
                } catch (e: Exception) {
                    lastError = e
                    false
                }
            }
            if (pending.isEmpty()) return
            if (Instant.now().isAfter(deadline)) {
                throw WaitForOffsetException("the permission service has not consumed offsets ${pending.entries}", lastError)
            }
            Thread.sleep(POLL_INTERVAL_MS)
        }
    }

    private companion object {
        val TIMEOUT: Duration = Duration.ofSeconds(5)
        const val POLL_INTERVAL_MS = 50L
    }
}
