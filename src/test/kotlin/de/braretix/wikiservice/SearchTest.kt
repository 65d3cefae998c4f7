/*
 * Creates a wiki and an article whose titles share a random word, then polls the search endpoint
 * until the exact expected hits appear for each profile. It checks that hits follow wiki
 * permissions, that link status reports whether an id still exists, and that deleting the article
 * removes it from both.
 */
package de.braretix.wikiservice

import org.awaitility.Awaitility.await
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.time.Duration
import java.util.UUID

/** Changes reach the search stand-in through the Kafka index queue; searches show only what the caller may read. */
class SearchTest : IntegrationTest() {

    /**
     * Maps each hit's id to its parent's id, or to null when the hit has no parent; an article
     * maps to its wiki.
     */
    private fun found(profile: Long, query: String): Map<String, String?> =
        call("GET", "/rest/search/wikiElements?query=${encode(query)}", profile).body!!["results"]
            .associate { it["id"].asText() to it["parent"]?.get("id")?.asText() }

    /**
     * Waits until the set of hits is exactly ids, so extra hits also keep it waiting until the
     * 30-second timeout.
     */
    private fun awaitFound(profile: Long, query: String, ids: Set<String>) =
        await().atMost(Duration.ofSeconds(30)).until { found(profile, query).keys == ids }

    /**
     * Maps each id to whether it is still a valid link target; POST with profile 1.
     */
    private fun linkStatus(vararg ids: String): Map<String, Boolean> =
        call("POST", "/api/prosemirror/linkStatus/", 1, ids.toList()).body!!.properties().associate { (k, v) -> k to v.asBoolean() }

    @Test
    fun `wiki elements are indexed, found only by readers, follow permissions and disappear when deleted`() {
        // The random suffix keeps hits from other tests or runs out of these queries.
        val word = "quokka${UUID.randomUUID().toString().take(8)}"
        val wiki = call("POST", "/api/wikis", 1, mapOf("title" to "$word wiki", "description" to "d")).body!!["id"].asText()
        val article = call(
            "POST", "/api/articles", 1,
            mapOf("parentId" to wiki, "title" to "$word article", "content" to "{}", "textContent" to "text", "isDraft" to false),
        ).body!!["id"].asText()

        awaitFound(1, word, setOf(wiki, article))
        assertEquals(wiki, found(1, word)[article])
        assertEquals(setOf(wiki, article), found(2, word).keys) // tenant manager
        // Profiles 3 to 5 find nothing before any grant is made.
        listOf(3L, 4L, 5L).forEach { assertEquals(emptySet<String>(), found(it, word).keys, "profile $it") }

        call("PUT", "/api/wikis/$wiki/permissions", 1, listOf(mapOf("granteeId" to "PROFILE,1", "type" to "MANAGER"), mapOf("granteeId" to "PROFILE,3", "type" to "READER")))
        awaitFound(3, word, setOf(wiki, article))

        // An id with a valid shape but no item behind it reports false.
        val unknown = "WIKI_ARTICLE,${UUID.randomUUID()}"
        assertEquals(mapOf(article to true, wiki to true, unknown to false), linkStatus(article, wiki, unknown))

        assertEquals(200, call("DELETE", "/api/articles/$article", 1).status)
        awaitFound(1, word, setOf(wiki))
        // The deleted article reports false.
        assertEquals(mapOf(article to false), linkStatus(article))
    }
}
