/*
 * Covers work outside ordinary user requests: internal endpoints without a token, Kafka intake of
 * user groups and profiles, notifications sent out through Kafka, error statuses, and background
 * jobs called directly on autowired beans. Some tests change shared settings, namely a tenant's
 * version-history permission and the cleanup period, and set them back later in the same test. The
 * Kafka checks use their own consumer and producer against the embedded broker, not the service's
 * clients.
 */
package de.braretix.wikiservice

import de.braretix.jwtfilter.generator.JwtGenerator
import de.braretix.wikiservice.business.ArticleService
import de.braretix.wikiservice.business.DeletionService
import de.braretix.wikiservice.config.WikiConfigProperties
import de.braretix.wikiservice.kafka.KafkaTopicCleanupService
import de.braretix.wikiservice.persistence.ArticleHeadingMigrationRepository
import de.braretix.wikiservice.persistence.ArticleRepository
import de.braretix.wikiservice.persistence.ArticleVersionRepository
import de.braretix.wikiservice.persistence.UserGroupRepository
import de.braretix.wikiservice.persistence.model.DbArticleHeadingMigrationStatus
import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringDeserializer
import org.apache.kafka.common.serialization.StringSerializer
import org.awaitility.Awaitility.await
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.kafka.test.EmbeddedKafkaBroker
import org.springframework.kafka.test.utils.KafkaTestUtils
import java.time.Duration
import java.util.UUID

class PlatformJobsTest : IntegrationTest() {

    @Autowired lateinit var broker: EmbeddedKafkaBroker
    @Autowired lateinit var jwtGenerator: JwtGenerator
    @Autowired lateinit var userGroupRepository: UserGroupRepository
    @Autowired lateinit var articleRepository: ArticleRepository
    @Autowired lateinit var deletionService: DeletionService
    @Autowired lateinit var wikiConfigProperties: WikiConfigProperties
    @Autowired lateinit var topicCleanupService: KafkaTopicCleanupService
    @Autowired lateinit var articleVersionRepository: ArticleVersionRepository
    @Autowired lateinit var headingMigrationRepository: ArticleHeadingMigrationRepository
    @Autowired lateinit var articleService: ArticleService

    /**
     * Creates the wiki as profile 1. Returned ids have the form prefix,UUID, so code that needs
     * the UUID takes the part after the comma.
     */
    private fun wiki() = call("POST", "/api/wikis", body = mapOf("title" to "Platform", "description" to "d")).body!!["id"].asText()

    /**
     * Creates a published article whose content is an empty ProseMirror document.
     */
    private fun article(parentId: String, title: String = "Notes") = call("POST", "/api/articles", body = mapOf(
        "parentId" to parentId, "title" to title, "content" to """{"type":"doc","content":[]}""", "textContent" to "", "isDraft" to false,
    )).body!!["id"].asText()

    @Test
    fun `internal endpoints answer without a token`() {
        // The version is plain text, so it is read through call's TextNode fallback.
        assertEquals("1.0.0-SNAPSHOT", call("GET", "/internal/version", profile = null).body!!.asText())
        val wikiId = wiki()
        // The answer maps each requested wiki id to its title.
        assertEquals("Platform", call("POST", "/internal/wikiNamesByIds", profile = null, body = listOf(wikiId)).body!![wikiId].asText())
        assertEquals(200, call("POST", "/internal/publish/permissions", profile = null).status)

        // The tenant id is the same one carried in the profile message sent in the Kafka test.
        val tenant = "TENANT,a0000000-0000-4000-8000-00000000000a"
        val history = "/api/articles/${article(wikiId)}/versionHistory"
        call("PUT", "/api/wikis/$wikiId/permissions", body = listOf(
            mapOf("granteeId" to "PROFILE,1", "type" to "MANAGER"), mapOf("granteeId" to "PROFILE,3", "type" to "READER")))
        // Profile 3 holds READER, which is enough while the version-history level is READER.
        assertEquals(200, call("GET", history, profile = 3).status)
        // Raising the required level to WRITER for the tenant makes the same reader get 403 below.
        call("POST", "/internal/permissions/article_version_history/$tenant/WRITER", profile = null)
        assertEquals("WRITER", call("GET", "/internal/permissions/article_version_history/$tenant", profile = null).body!!.asText())
        assertEquals(403, call("GET", history, profile = 3).status)
        // Puts the level back to READER so other tests that read version history as a reader still
        // pass. This answer is not checked.
        call("POST", "/internal/permissions/article_version_history/$tenant/READER", profile = null)
    }

    @Test
    fun `kafka carries user groups in and notifications out`() {
        // Waits for exactly two user groups to arrive from Kafka; any other count times out after
        // 30 seconds.
        await().atMost(Duration.ofSeconds(30)).until { userGroupRepository.count() == 2L }

        val wikiId = wiki()
        call("PUT", "/api/wikis/$wikiId/permissions", body = listOf(
            mapOf("granteeId" to "PROFILE,1", "type" to "MANAGER"), mapOf("granteeId" to "PROFILE,3", "type" to "READER")))
        val articleId = article(wikiId, "Release notes")
        // Profile 3 subscribes with notifications, so it is the expected receiver of the update
        // below.
        call("PUT", "/api/subscriptions", profile = 3, body = mapOf("itemId" to articleId, "subscriptionState" to "FAVORITE_WITH_NOTIFICATIONS"))
        // sendNotification = true asks the update to produce a notification for subscribers.
        call("PUT", "/api/articles/$articleId", body = mapOf("title" to "Release notes 2", "content" to """{"type":"doc","content":[]}""",
            "textContent" to "", "isDraft" to false, "sendNotification" to true))

        // A random group id with auto-commit off gives a consumer with no stored offsets;
        // KafkaTestUtils sets auto.offset.reset to earliest, so the consumer reads the topic from
        // the start.
        val props = KafkaTestUtils.consumerProps(broker.brokersAsString, "platform-test-" + UUID.randomUUID(), false)
        KafkaConsumer(props, StringDeserializer(), StringDeserializer()).use { consumer ->
            consumer.subscribe(listOf("just.notifications"))
            // Each poll waits up to 500 ms and drops records whose targetId is another article, so
            // notifications from other tests are skipped.
            val notification = await().atMost(Duration.ofSeconds(30)).until({
                consumer.poll(Duration.ofMillis(500)).map { mapper.readTree(it.value()) }.firstOrNull { it["targetId"].asText() == articleId }
            }) { it != null }!!
            // Only the subscriber is listed; the editing profile 1 receives nothing.
            assertEquals(listOf("PROFILE,3"), notification["receivers"].map { it.asText() })
            assertEquals("Alice Adams published a new version of the article.", notification["text"].asText())
        }

        // A profile that arrives and then is deleted by a tombstone loses its wiki permissions.
        KafkaProducer(KafkaTestUtils.producerProps(broker), StringSerializer(), StringSerializer()).use { producer ->
            producer.send(ProducerRecord("just.profiles", "6", """{"id":"6","tenantId":"TENANT,a0000000-0000-4000-8000-00000000000a",""" +
                """"fullName":"Fay Fox","firstName":"Fay","lastName":"Fox","imageUrl":"","active":true,"blocked":false,"deleted":false}""")).get()
            // A profile count above five shows that profile 6 has been stored.
            await().atMost(Duration.ofSeconds(30)).until { profileRepository.count() > SEEDED_PROFILES }
            call("PUT", "/api/wikis/$wikiId/permissions", body = listOf(
                mapOf("granteeId" to "PROFILE,1", "type" to "MANAGER"), mapOf("granteeId" to "PROFILE,6", "type" to "READER")))
            assertEquals(2, call("GET", "/api/wikis/$wikiId/permissions").body!!.size())
            // A null value under key 6 is a Kafka tombstone for profile 6.
            producer.send(ProducerRecord<String, String?>("just.profiles", "6", null)).get()
            // Removing the profile happens asynchronously, so the test polls until only the
            // manager grant of profile 1 remains.
            await().atMost(Duration.ofSeconds(30)).until { call("GET", "/api/wikis/$wikiId/permissions").body!!.size() == 1 }
        }
    }

    @Test
    fun `requests without rights or with bad input get their error status`() {
        assertEquals(401, call("GET", "/api/globalConfig", profile = null).status)
        assertEquals(401, call("GET", "/api/globalConfig", bearer = "not-a-token").status)
        // The token is validly signed but its tenantId cannot be parsed as an id, which still
        // gives 401.
        val badTenant = jwtGenerator.generate("PROFILE,1", mapOf("tenantId" to "TENANT,garbage"), Duration.ofMinutes(5))
        assertEquals(401, call("GET", "/api/globalConfig", bearer = badTenant).status)
        assertEquals(404, call("GET", "/api/wikis/WIKI_WIKI,${UUID.randomUUID()}").status)
        // A title that is only whitespace is rejected as bad input.
        assertEquals(400, call("POST", "/api/wikis", body = mapOf("title" to " ", "description" to "d")).status)

        var parent = wiki()
        // Nests five chapters, each under the previous one, so the wiki ends with five chapter
        // levels below it.
        repeat(5) { parent = call("POST", "/api/chapters", body = mapOf("title" to "Level $it", "parentId" to parent)).body!!["id"].asText() }
        // A sixth chapter level is refused with 400.
        assertEquals(400, call("POST", "/api/chapters", body = mapOf("title" to "Too deep", "parentId" to parent)).status)
    }

    @Test
    fun `background work purges deleted items, cleans topics and reports health`() {
        val wikiId = wiki()
        val articleId = article(wikiId)
        // After the deletion over the API, the purge job below is run directly.
        call("DELETE", "/api/articles/$articleId")
        // A cleanup period of 0 makes the just-deleted article old enough to purge; it is set back
        // to 30 right after the run.
        wikiConfigProperties.setCleanupAfter("0")
        deletionService.removeOldDeletions()
        wikiConfigProperties.setCleanupAfter("30")
        // The repository lookup takes the wiki's bare UUID, which is the part of the id after the
        // comma.
        assertTrue(articleRepository.findAllByWikiId(UUID.fromString(wikiId.substringAfter(","))).isEmpty())

        AdminClient.create(mapOf("bootstrap.servers" to broker.brokersAsString)).use { admin ->
            await().atMost(Duration.ofSeconds(10)).until { "just.wiki-service.search.updateIndex" in admin.listTopics().names().get() }
            topicCleanupService.deleteOldTopics()
            await().atMost(Duration.ofSeconds(10)).until { "just.wiki-service.search.updateIndex" !in admin.listTopics().names().get() }
        }

        val legacy = article(wikiId, "Legacy")
        val legacyId = UUID.fromString(legacy.substringAfter(","))
        val version = articleVersionRepository.findLatestPublishedArticleVersionsByArticleIds(setOf(legacyId)).getValue(legacyId)
        // Writes a level-1 heading with no id attribute directly into the stored version,
        // bypassing the API.
        version.content = """{"type":"doc","content":[{"type":"heading","attrs":{"level":1},"content":[{"type":"text","text":"Old"}]}]}"""
        articleVersionRepository.save(version)
        // Registers the article for the heading migration, which processes only registered
        // articles.
        headingMigrationRepository.save(DbArticleHeadingMigrationStatus(legacyId))
        articleService.migrateArticlesHeaders()
        assertEquals(listOf("Old"), call("GET", "/api/articleHeadings/$legacy").body!!.map { it["text"].asText() })
        // After the migration, the stored content now carries an id key.
        assertTrue(articleVersionRepository.findById(version.id).get().content.contains("\"id\""))
        assertEquals("UP", call("GET", "/actuator/health").body!!["status"].asText())
        assertTrue(call("GET", "/v3/api-docs").body!!["paths"].has("/api/wikis"))
        // The API description is served only with a token.
        assertFalse(call("GET", "/v3/api-docs", profile = null).status == 200)
    }
}
