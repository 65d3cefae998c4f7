// Starts the stand-ins for the outside servers of the wiki service: a Kafka broker and one HTTP server for the rest.
package de.braretix.standins

import ch.qos.logback.classic.Level
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

val json = ObjectMapper()

const val SEED_FILE = "stubs/standins/seed.json"
const val APP_CONFIG = "src/main/resources/application.yml"

/** A value of the service's application.yml by its dotted key, e.g. `just.version`. */
fun appConfig(key: String): String =
    key.split('.').fold(Yaml().load<Any>(File(APP_CONFIG).readText())) { node, k -> (node as Map<*, *>)[k]!! }.toString()

fun main() {
    (LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME) as ch.qos.logback.classic.Logger).level = Level.WARN
    // The KRaft broker ignores kafkaPorts() and binds its own listener to a random port, so 9092 is an extra listener.
    val broker = EmbeddedKafkaKraftBroker(1, 1)
    broker.brokerProperty("listeners", "EXTERNAL://localhost:0,CONTROLLER://localhost:0,STANDIN://127.0.0.1:9092")
    broker.brokerProperty("listener.security.protocol.map", "EXTERNAL:PLAINTEXT,CONTROLLER:PLAINTEXT,STANDIN:PLAINTEXT")
    broker.brokerProperty("auto.create.topics.enable", "true")
    broker.afterPropertiesSet()
    println("Kafka broker: 127.0.0.1:9092")
    val standIns = startStandIns("127.0.0.1:9092")
    Runtime.getRuntime().addShutdownHook(Thread { standIns.close(); broker.destroy() })
    println("Stand-ins ready (seed $SEED_FILE); stop with Ctrl-C.")
    Thread.currentThread().join()
}

/** Starts the HTTP stand-ins on 127.0.0.1:[httpPort] and the Kafka clients, and publishes the seed; close() stops them. */
fun startStandIns(bootstrapServers: String, httpPort: Int = 8090): AutoCloseable {
    val seed = json.readTree(File(SEED_FILE))
    val signIn = SignInStandIn(seed)
    signIn.publishSeed(bootstrapServers)
    val permission = PermissionStandIn(seed, bootstrapServers)
    val routes = mapOf<String, (HttpExchange) -> Unit>(
        "/permission" to permission::handle,
        "/search" to SearchStandIn(permission)::handle,
        "/deepl" to DeeplStandIn(seed)::handle,
        "/ai" to AiStandIn(seed)::handle,
        "/drive" to DriveStandIn()::handle,
        "/admin" to AdminStandIn(seed)::handle,
        "/signin" to signIn::handle,
    )
    val executor = Executors.newCachedThreadPool()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", httpPort), 0)
    server.executor = executor
    routes.forEach { (prefix, handler) ->
        server.createContext(prefix) { ex ->
            try {
                handler(ex)
            } catch (e: Exception) {
                e.printStackTrace()
                runCatching { ex.reply(500, e.toString(), "text/plain") }
            } finally {
                ex.close()
            }
        }
        println("$prefix: http://127.0.0.1:$httpPort$prefix")
    }
    server.start()
    return AutoCloseable {
        server.stop(0)
        executor.shutdownNow()
        permission.close()
    }
}

/** "METHOD /path" with the stand-in's prefix removed, e.g. "POST /hasRoles". */
fun HttpExchange.route(prefix: String) = "$requestMethod ${requestURI.path.removePrefix(prefix)}"

fun HttpExchange.query(name: String) = parseForm(requestURI.rawQuery.orEmpty()).firstOrNull { it.first == name }?.second

fun HttpExchange.body(): ByteArray = requestBody.readAllBytes()

fun HttpExchange.reply(status: Int, body: String, type: String = "application/json") {
    val bytes = body.toByteArray()
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

/** Pairs of a form-encoded body or query string, in order (names may repeat). */
fun parseForm(raw: String) = raw.split('&').filter { it.isNotEmpty() }.map {
    URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
}

/** The field as text, or null when it is missing or JSON null. */
fun JsonNode.text(name: String): String? = get(name)?.takeUnless { it.isNull }?.asText()
