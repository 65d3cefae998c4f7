/*
 * Runs a Kafka poll, process and commit loop on a background thread that starts after construction
 * and is cancelled before destruction. Each pass first commits if nothing was committed for an
 * hour, then polls with a 100 ms timeout. A non-empty batch goes to the subclass's process method,
 * and a successful pass is followed by a synchronous commit. Callbacks the subclass registered
 * through the context run last. If polling or processing fails, the consumer unsubscribes, sleeps
 * with exponential backoff capped at five minutes, then resubscribes.
 */
package de.braretix.wikiservice.kafka

import de.braretix.kafka.client.RepeatingThread
import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerRecords
import org.apache.kafka.common.errors.InterruptException
import org.joda.time.DateTime
import org.slf4j.Logger
import java.time.Duration
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.annotation.PostConstruct
import javax.annotation.PreDestroy
import kotlin.math.pow

/**
 * Provides a template for Kafka consumers.
 *
 * This class should not be used in other locations anymore. Please use spring-kafka instead.
 */
@Deprecated("Use Spring Kafka Listener instead. This class will be deleted with last child class DriveFileMigrationResultKafkaConsumer")
abstract class AbstractKafkaConsumer<K, V>(
        private val consumer: Consumer<K, V>,
        private val topics: Set<String>) {


    /**
     * Counts consecutive failures to set the backoff length; each counter returns to zero after a
     * successful poll or process respectively.
     */
    private val pollErrorCount = AtomicInteger(0)
    private val processErrorCount = AtomicInteger(0)

    @Volatile
    private var lastCommit: DateTime = DateTime.now()

    private var thread: RepeatingThread? = null
    protected abstract val log: Logger
    private val timeout = Duration.ofMillis(100)
    private val idleCommitInterval = org.joda.time.Duration.standardHours(1)
    private val maxWaitOnErrorInMillis = TimeUnit.MINUTES.toMillis(5)
    private val waitOnErrorMillisStep = TimeUnit.SECONDS.toMillis(1)

    internal abstract fun process(records: ConsumerRecords<K, V>,
                                  context: KafkaConsumerContext)

    private fun sleepTime(errorCount: Int): Long {
        // The counter is incremented before this is called, so the first failure waits 2000 ms,
        // the third 8000 ms, and from the ninth on 512000 ms is capped to 300000 ms.
        return Math.min((waitOnErrorMillisStep * 2.0.pow(errorCount.toDouble())).toLong(), maxWaitOnErrorInMillis)
    }


    private fun onException(e: Throwable) {
        log.error("error during polling:", e)
    }

    @PostConstruct
    fun start() {
        if (thread != null) {
            // A second call to start throws IllegalStateException instead of creating another
            // thread.
            check(false) { "thread is already started" }
        }
        log.info("Start Kafka Consumer thread " + getName())
        subscribe()
        thread = RepeatingThread(getName()) {
            pollConsumer()
        }
        .onException(this::onException)
        .onFinish {
            consumer.wakeup()
        }
    }

    private fun getName(): String {
        return "KafkaConsumer-" + this.javaClass.simpleName
    }

    @PreDestroy
    fun destroy() {
        if (this.thread != null) {
            log.info("shutting down thread " + getName())
            checkNotNull(thread).cancel()
        }
    }

    private fun subscribe() {
        consumer.subscribe(topics)
    }

    private fun pollConsumer() {
        // Keeps commits happening on a quiet consumer even when no batch has been processed for an
        // hour.
        if (lastCommit.plus(idleCommitInterval).isBeforeNow) {
            log.debug("Idle commit for {}", topics)
            commit()
        }

        // Collects callbacks that process registers via afterCommit; they run after the pass
        // whether or not processing succeeded.
        val afterCommitQueue: Queue<Runnable> = LinkedList()
        val records = poll()
        if (records.isEmpty) {
            return
        }
        try {
            process(records, object : KafkaConsumerContext {
                override fun afterCommit(callback: Runnable) {
                    afterCommitQueue.add(callback)
                }
            })
            // Offsets are committed only after the whole batch is processed; a thrown exception
            // skips the commit, so after resubscribing the same records may arrive again.
            commit()
            processErrorCount.set(0)
        } catch(e: RuntimeException) {
            handleException("Could not process events", e, processErrorCount)
        }
        runQueue(afterCommitQueue)
    }

    private fun runQueue(queue: Queue<Runnable>) {
        //run afterCommitQueue
        while (!queue.isEmpty()) {
            val callback = queue.remove()
            try {
                // Each callback is isolated, so one failure is logged and the remaining callbacks
                // still run.
                callback.run()
            } catch(e: RuntimeException) {
                log.error("Could not process after commit callback", e)
            }
        }
    }

    private fun poll(): ConsumerRecords<K, V> {
        try {
            val records = consumer.poll(timeout)
            pollErrorCount.set(0)
            return records
        } catch(interrupt: InterruptException) {
            // stopping the service cause an "Interrupt Exception"
            log.warn("Received interrupt exception. This is expected when stopping the service.")
            // The empty result makes pollConsumer return at once, skipping process and commit.
            return ConsumerRecords.empty()
        }
        catch(e: RuntimeException) {
            handleException("Could not poll kafka", e, pollErrorCount)
            return ConsumerRecords.empty()
        }
    }

    private fun handleException(msg: String, throwable: Throwable, errorCounter: AtomicInteger) {
        log.error(msg, throwable)
        // The subscription is dropped during the backoff sleep and restored afterwards.
        consumer.unsubscribe()
        try {
            Thread.sleep(sleepTime(errorCounter.incrementAndGet()))
        } catch(e: InterruptedException) {
            // Restores the interrupt flag so the thread can see it; resubscription still follows.
            Thread.currentThread().interrupt()
        }
        subscribe()
    }

    private fun commit() {
        // The timestamp is set before commitSync, so a failing commit still resets the idle-commit
        // timer.
        lastCommit = DateTime.now()
        consumer.commitSync()
    }
}
