/*
 * Integration tests for the article and chapter endpoints through the HTTP API. They cover
 * creating, updating, drafting, versioning, heading extraction, edit tokens, moving and deleting
 * articles, and nesting, counting, reordering and deleting chapters. The helpers build a fresh
 * wiki and ProseMirror content whose only heading repeats the title, so an article's heading list
 * follows its published title.
 */
package de.braretix.wikiservice

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

class ArticleJobsTest : IntegrationTest() {

    /**
     * Creates a wiki and returns its id; each test builds its own.
     */
    private fun wiki() = call("POST", "/api/wikis", body = mapOf("title" to "Articles", "description" to "d")).body!!["id"].asText()

    /**
     * One level-1 heading plus a paragraph; the default heading id is a name-based UUID of the
     * text, so the same title always gives the same id.
     */
    private fun content(heading: String, headingId: String = UUID.nameUUIDFromBytes(heading.toByteArray()).toString()) =
        """{"type":"doc","content":[{"type":"heading","attrs":{"level":1,"id":"$headingId"},"content":[{"type":"text","text":"$heading"}]},""" +
            """{"type":"paragraph","content":[{"type":"text","text":"Body of $heading"}]}]}"""

    /**
     * Posts an article whose title is also its heading and text content.
     */
    private fun article(parentId: String, title: String, isDraft: Boolean = false) = call(
        "POST", "/api/articles",
        body = mapOf("parentId" to parentId, "title" to title, "content" to content(title), "textContent" to title, "isDraft" to isDraft),
    )

    @Test
    fun `articles are created, versioned, published, moved and deleted`() {
        val wikiId = wiki()
        val created = article(wikiId, "Setup")
        assertEquals(200, created.status)
        val id = created.body!!["id"].asText()
        // A new article starts at version 1.
        assertEquals(1, created.body["versionNumber"].asInt())

        // Updates the same article with notifications off; the title drives the heading and text
        // as well.
        val update = { title: String, isDraft: Boolean ->
            call("PUT", "/api/articles/$id", body = mapOf("title" to title, "content" to content(title), "textContent" to title,
                "isDraft" to isDraft, "sendNotification" to false))
        }
        assertEquals("UPDATED", update("Setup guide", false).body!!["status"].asText())
        // Repeating an identical update reports NO_CHANGES.
        assertEquals("NO_CHANGES", update("Setup guide", false).body!!["status"].asText())
        val draft = update("Setup draft", true).body!!["article"]
        // A JSON null reads as the text "null", so this checks that a draft version id is set.
        assertNotEquals("null", draft["draftVersionId"].asText())
        // Without preferDraft the published title comes back; with it, the draft's.
        assertEquals("Setup guide", call("GET", "/api/articles/$id").body!!["title"].asText())
        assertEquals("Setup draft", call("GET", "/api/articles/$id?preferDraft=true").body!!["title"].asText())

        val history = call("GET", "/api/articles/$id/versionHistory").body!!
        // The history lists published versions newest first and leaves out the draft.
        assertEquals(listOf("Setup guide", "Setup"), history["content"].map { it["title"].asText() })
        // Index 1 is the oldest version, which still has the first title.
        val firstVersion = history["content"][1]["id"].asText()
        assertEquals("Setup", call("GET", "/api/articleVersions/$firstVersion").body!!["title"].asText())
        // Headings follow the published content, not the draft's "Setup draft".
        assertEquals(listOf("Setup guide"), call("GET", "/api/articleHeadings/$id").body!!.map { it["text"].asText() })
        val heading = { text: String -> """{"type":"heading","attrs":{"level":1,"id":"${UUID.randomUUID()}"},"content":[{"type":"text","text":"$text"}]}""" }
        val quoted = """{"type":"doc","content":[{"type":"blockquote","content":[${heading("Quoted")}]},${heading("Later")}]}"""
        val quotedId = call("POST", "/api/articles", body = mapOf("parentId" to wikiId, "title" to "Quoted", "content" to quoted,
            "textContent" to "q", "isDraft" to false)).body!!["id"].asText()
        // A heading inside a blockquote counts too, and sortOrder follows document order, so
        // Quoted comes before Later.
        assertEquals(listOf("Quoted", "Later"), call("GET", "/api/articleHeadings/$quotedId").body!!.sortedBy { it["sortOrder"].asInt() }.map { it["text"].asText() })

        assertEquals(true, call("PUT", "/api/articles/$id/token").body!!.asBoolean())
        // The editor shows as PROFILE,1, the caller of these requests.
        assertEquals("PROFILE,1", call("GET", "/api/articles/$id").body!!["editingStartedBy"]["profileId"].asText())
        assertEquals(true, call("DELETE", "/api/articles/$id/token").body!!.asBoolean())

        val chapter = call("POST", "/api/chapters", body = mapOf("title" to "Basics", "parentId" to wikiId)).body!!["id"].asText()
        val moved = call("PUT", "/api/articles/$id/move", body = mapOf("parentId" to chapter))
        // Moving into a chapter sets the chapter as parentId.
        assertEquals(chapter, moved.body!!["parentId"].asText())

        assertEquals(200, call("DELETE", "/api/articles/$id").status)
        // After deletion the article is no longer found.
        assertEquals(404, call("GET", "/api/articles/$id").status)
    }

    @Test
    fun `chapters nest, count their content and order the table of contents`() {
        val wikiId = wiki()
        val outer = call("POST", "/api/chapters", body = mapOf("title" to "Outer", "parentId" to wikiId)).body!!["id"].asText()
        val inner = call("POST", "/api/chapters", body = mapOf("title" to "Inner", "parentId" to outer)).body!!["id"].asText()
        // Outer holds Inner, Inner holds First, and Second is a draft directly in the wiki.
        val first = article(inner, "First").body!!["id"].asText()
        val second = article(wikiId, "Second", isDraft = true).body!!["id"].asText()

        assertEquals("Inner", call("GET", "/api/chapters/$inner").body!!["title"].asText())
        // Outer holds only Inner directly, yet articleCount is 1, so the counts reach into nested
        // chapters.
        val count = call("GET", "/api/chapters/$outer/contentCount").body!!
        assertEquals(1, count["chapterCount"].asInt())
        assertEquals(1, count["articleCount"].asInt())
        // The wiki counts both chapters.
        assertEquals(2, call("GET", "/api/wikis/$wikiId/contentCount").body!!["chapterCount"].asInt())

        // Moving Outer under its own child Inner would form a cycle and is refused with 400.
        assertEquals(400, call("PUT", "/api/chapters/$outer", body = mapOf("title" to "Outer", "parentId" to inner)).status)
        // The update carries parentId as well, so renaming also moves Inner up to the wiki.
        val renamed = call("PUT", "/api/chapters/$inner", body = mapOf("title" to "Inner part", "parentId" to wikiId))
        assertEquals(wikiId, renamed.body!!["parentId"].asText())

        val reordered = call("POST", "/api/wikis/$wikiId/tableOfContents", body = listOf(
            mapOf("id" to second, "parentId" to wikiId), mapOf("id" to inner, "parentId" to wikiId),
            mapOf("id" to first, "parentId" to inner), mapOf("id" to outer, "parentId" to wikiId),
        )).body!!
        // Items come back in the submitted order, each child after its parent.
        assertEquals(listOf(second, inner, first, outer), reordered["items"].map { it["id"].asText() })
        // Items directly in the wiki are at level 0; First, inside Inner, is at level 1.
        assertEquals(listOf(0, 0, 1, 0), reordered["items"].map { it["level"].asInt() })
        // The draft article is flagged as draft in the table of contents.
        assertTrue(reordered["items"][0]["draft"].asBoolean())

        assertEquals(200, call("DELETE", "/api/chapters/$outer").status)
        // Once deleted, the chapter is no longer found.
        assertEquals(404, call("GET", "/api/chapters/$outer").status)
    }
}
