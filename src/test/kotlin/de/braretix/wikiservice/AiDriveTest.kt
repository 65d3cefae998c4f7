/*
 * Integration tests for AI text generation and wiki cover images through the HTTP API. The first
 * checks that the generated text streams as server-sent events and that a tenant without a
 * language model gets 400. The second checks that an uploaded image is stored as a cover and a
 * text file is refused.
 */
package de.braretix.wikiservice

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

class AiDriveTest : IntegrationTest() {

    @Test
    fun `the AI assistant streams the generated text as server-sent events and ends`() {
        call("GET", "/api/globalConfig", profile = 4) // the seed has arrived
        // Uses the raw HttpClient instead of call, because the response must be read line by line
        // as an event stream.
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/api/ai/generateText"))
            .POST(HttpRequest.BodyPublishers.ofString("""{"instruction":"Shout it","text":"hello streaming world"}"""))
            .header("Content-Type", "application/json").header("Authorization", "Bearer ${token(4)}")
            .timeout(Duration.ofSeconds(20)).build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofLines())
        // Drops parameters after ';', such as a charset, before comparing.
        assertEquals("text/event-stream", response.headers().firstValue("Content-Type").get().substringBefore(';'))
        // Keeps only data lines, strips the prefix and one optional space, and joins the chunks
        // unseparated: "data: HELLO " and "data: WORLD" give "HELLO WORLD".
        val text = response.body().toList().filter { it.startsWith("data:") }.joinToString("") { it.removePrefix("data:").removePrefix(" ") }
        // The expected text is the input upper-cased.
        assertEquals("HELLO STREAMING WORLD", text)
        assertEquals(400, call("POST", "/api/ai/generateText", body = mapOf("instruction" to "x")).status) // tenant A has no LLM
    }

    @Test
    fun `a wiki takes an uploaded image as cover and refuses a text file`() {
        // upload returns the document id, which is then used as the cover.
        val image = upload("image/png", "cover.png")
        val created = call("POST", "/api/wikis", body = mapOf("title" to "Covered", "description" to "d", "coverImageDocumentId" to image))
        assertEquals(200, created.status)
        // Reads the wiki back to check that the cover id was stored.
        assertEquals(image, call("GET", "/api/wikis/${created.body!!["id"].asText()}").body!!["coverImageDocumentId"].asText())
        val text = upload("text/plain", "notes.txt")
        // A text/plain document as cover is refused with 400 and the message below.
        val refused = call("POST", "/api/wikis", body = mapOf("title" to "Texted", "description" to "d", "coverImageDocumentId" to text))
        assertEquals(400, refused.status)
        assertEquals("The cover image must be an image", refused.body!!["message"].asText())
    }
}
