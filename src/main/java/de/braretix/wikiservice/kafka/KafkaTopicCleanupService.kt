/*
 * On application startup, this lists the broker's topics and deletes the ones named in a fixed
 * cleanup list. The admin client is built from Spring's Kafka admin properties and is closed by
 * use when the block ends. Interrupted, execution and timeout failures are logged rather than
 * rethrown, so a broker problem here does not stop startup.
 */
package de.braretix.wikiservice.kafka

import org.apache.kafka.clients.admin.KafkaAdminClient
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.boot.kafka.autoconfigure.KafkaProperties
import org.springframework.context.event.EventListener
import org.springframework.stereotype.Service
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Deletes obsolete Kafka topics once the application is ready.
 */
@Service
@ConditionalOnProperty(value = ["just.kafka.enabled"], havingValue = "true", matchIfMissing = true)
class KafkaTopicCleanupService(
  private val kafkaProperties: KafkaProperties,
) {
  /**
   * Runs once the context is ready. The bean exists only while just.kafka.enabled is true or
   * unset.
   */
  @EventListener(ApplicationReadyEvent::class)
  fun deleteOldTopics() {
    val config = kafkaProperties.buildAdminProperties()
    try {
      KafkaAdminClient.create(config).use { adminClient ->
        val result = adminClient.listTopics()

        // Waits up to LISTING_TIMEOUT seconds for the listing, then keeps only the names in the
        // cleanup list. For example, topics [orders, just.wiki-service.search.updateIndex] give
        // [just.wiki-service.search.updateIndex].
        val existingTopics =
          result
            .listings()
            .get(LISTING_TIMEOUT.toLong(), TimeUnit.SECONDS)
            .map { topicListing -> topicListing.name() }
            .filter { name -> name in TOPICS_TO_CLEANUP }

        // When nothing matches, neither the delete call nor the log message happens.
        if (existingTopics.isNotEmpty()) {
          LOG.info("Will delete the following old topics: $existingTopics")
          adminClient.deleteTopics(existingTopics)
          LOG.info("Topics deleted successfully")
        }
      }
    } catch (e: InterruptedException) {
      LOG.error("Error when trying to delete old topic", e)
    } catch (e: ExecutionException) {
      LOG.error("Error when trying to delete old topic", e)
    } catch (e: TimeoutException) {
      LOG.error("Error when trying to delete old topic", e)
    }
  }

  companion object {
    private const val LISTING_TIMEOUT: Int = 10
    private val TOPICS_TO_CLEANUP: List<String> =
      listOf("just.wiki-service.search.updateIndex")
    private val LOG: Logger = LoggerFactory.getLogger(KafkaTopicCleanupService::class.java)
  }
}
