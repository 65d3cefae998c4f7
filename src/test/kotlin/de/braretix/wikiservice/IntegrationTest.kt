package de.braretix.wikiservice

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.TextNode
import de.braretix.standins.startStandIns
import de.braretix.wikiservice.persistence.ProfileRepository
import org.awaitility.Awaitility.await
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.context.TestConfiguration
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Import
import org.springframework.kafka.test.EmbeddedKafkaBroker
import org.springframework.kafka.test.context.EmbeddedKafka
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * The service on a random port against PostgreSQL (database wiki_test, rebuilt per run), the embedded
 * Kafka broker and the stand-ins of stubs/standins on 127.0.0.1:8090.
 */
@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = [
        "spring.datasource.url=jdbc:postgresql://127.0.0.1:5432/wiki_test",
        "spring.liquibase.drop-first=true",
        "spring.kafka.bootstrap-servers=\${spring.embedded.kafka.brokers}",
        "spring.kafka.bootstrapServers=\${spring.embedded.kafka.brokers}",
    ],
)
/**
 * Spring Kafka sets spring.embedded.kafka.brokers from this broker, and both bootstrap-server
 * properties above resolve to it.
 */
@EmbeddedKafka(partitions = 1)
@Import(IntegrationTest.StandIns::class)
abstract class IntegrationTest {

    @TestConfiguration
    class StandIns {
        /**
         * The bean takes the broker as a parameter, so it is created only after the broker exists
         * and can be given its address.
         */
        @Bean(destroyMethod = "close")
        fun standIns(broker: EmbeddedKafkaBroker): AutoCloseable = startStandIns(broker.brokersAsString)
    }

    /**
     * Holds 0 until Spring injects the port chosen by RANDOM_PORT.
     */
    @LocalServerPort
    var port: Int = 0

    @Autowired
    lateinit var profileRepository: ProfileRepository

    /**
     * body is null when the response is blank, and holds a TextNode when the text is not valid
     * JSON.
     */
    data class Answer(val status: Int, val body: JsonNode?)

    /**
     * The raw response body is used as the token without a status check, and every call that has a
     * profile fetches a fresh token.
     */
    fun token(profile: Long): String = http.send(
        HttpRequest.newBuilder(URI("http://127.0.0.1:8090/signin/token?profile=PROFILE,$profile")).build(),
        HttpResponse.BodyHandlers.ofString(),
    ).body()

    /** Calls the service as the given seeded profile (none: without a token) and reads the JSON answer. */
    fun call(method: String, path: String, profile: Long? = 1, body: Any? = null, bearer: String? = profile?.let(::token)): Answer {
        /**
         * This runs on every call and throws a timeout after 30 seconds, so no request is sent
         * before all five seeded profiles exist.
         */
        await().atMost(Duration.ofSeconds(30)).until { profileRepository.count() >= SEEDED_PROFILES }
        /**
         * Content-Type is always JSON, even when noBody() is sent.
         */
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path"))
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(it)) }
                ?: HttpRequest.BodyPublishers.noBody())
            .header("Content-Type", "application/json")
        /**
         * No Authorization header is added when bearer is null, for example when profile = null.
         */
        bearer?.let { request.header("Authorization", "Bearer $it") }
        val response = http.send(request.build(), HttpResponse.BodyHandlers.ofString())
        val text = response.body().takeIf { it.isNotBlank() }
        /**
         * For example, a plain answer such as 1.0.0-SNAPSHOT fails to parse as JSON and comes back
         * as a TextNode, so asText() still reads it.
         */
        return Answer(response.statusCode(), text?.let { runCatching { mapper.readTree(it) }.getOrElse { TextNode(text) } })
    }

    /** Uploads a temporary file to the drive stand-in and returns its temp id. */
    fun upload(type: String, name: String): String = mapper.readTree(http.send(
        HttpRequest.newBuilder(URI("http://127.0.0.1:8090/drive/tmp?name=$name")).header("Content-Type", type)
            .POST(HttpRequest.BodyPublishers.ofString("bytes of $name")).build(),
        HttpResponse.BodyHandlers.ofString(),
    ).body())["id"].asText()

    /**
     * Form-style encoding turns the comma of an id such as WIKI_ARTICLE,<uuid> into %2C and a
     * space into +.
     */
    fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8)

    companion object {
        // Profiles 1 to 5 are the ones the tests sign in as; other tests add a sixth and wait for
        // the count to exceed this.
        const val SEEDED_PROFILES = 5L
        val mapper = ObjectMapper()
        val http: HttpClient = HttpClient.newHttpClient()
    }
}
