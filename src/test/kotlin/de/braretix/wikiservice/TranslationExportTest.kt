/*
 * Checks translated article reads, the paged article export, and the ProseMirror-to-HTML export,
 * including link relativization and attribute escaping. Most articles use linkDoc, whose fixed
 * JSON shape lets a test build the expected content by calling linkDoc again with other text or
 * another href and comparing the strings exactly.
 */
package de.braretix.wikiservice

import org.awaitility.Awaitility.await
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.Duration
import java.time.Instant

class TranslationExportTest : IntegrationTest() {

    private fun article(parentId: String, title: String, content: String) = call(
        "POST", "/api/articles",
        body = mapOf("parentId" to parentId, "title" to title, "content" to content, "textContent" to title, "isDraft" to false),
    ).body!!["id"].asText()

    private fun wiki() = call("POST", "/api/wikis", body = mapOf("title" to "Handbuch", "description" to "Alles")).body!!["id"].asText()

    /**
     * Builds a paragraph of bold text plus a trailing space, followed by a text node Link with a
     * link mark. The output is compared as a raw string, so spacing and key order matter.
     */
    private fun linkDoc(text: String, href: String) =
        """{"type":"doc","content":[{"type":"paragraph","content":[{"type":"text","text":"$text ","marks":[{"type":"strong"}]},""" +
            """{"type":"text","text":"Link","marks":[{"type":"link","attrs":{"href":"$href"}}]}]}]}"""

    @Test
    fun `a read with translationLanguage translates title and content and keeps the ProseMirror structure`() {
        val id = article(wiki(), "Anleitung", linkDoc("Hallo Welt", "https://example.org/a"))
        val read = { call("GET", "/api/articles/$id?translationLanguage=EN").body!! }
        await().atMost(Duration.ofSeconds(20)).until { read()["title"].asText() != "Anleitung" } // the tenant's DeepL key has arrived
        repeat(2) { // the second read is answered from the stored translations
            val read = read()
            assertEquals("[EN] Anleitung", read["title"].asText())
            // Every text node, including the link text, gains the prefix [EN] while marks and href
            // stay unchanged; Hallo Welt becomes [EN] Hallo Welt and Link becomes [EN] Link.
            assertEquals(linkDoc("[EN] Hallo Welt", "https://example.org/a").replace("\"Link\"", "\"[EN] Link\""), read["content"].asText())
            // The untranslated title is kept in the metadata.
            assertEquals("Anleitung", read["translationMetaData"]["sourceData"]["title"].asText())
        }
    }

    @Test
    fun `articles are exported in pages, and more than 1000 is refused`() {
        // Captured before creation, so all three articles are modified after since.
        val since = Instant.now()
        val wikiId = wiki()
        val chapterId = call("POST", "/api/chapters", body = mapOf("title" to "Kapitel", "parentId" to wikiId)).body!!["id"].asText()
        // Article 2 goes into the chapter and articles 1 and 3 go directly into the wiki.
        val ids = (1..3).map { article(if (it == 2) chapterId else wikiId, "Export $it", linkDoc("Text $it", "https://example.org/$it")) }
        val page = { offset: Int -> call("GET", "/rest/export/articles?modifiedAfter=$since&offset=$offset&limit=2").body!! }
        // With limit=2, offset 0 yields two items and offset 2 yields one item, three in total.
        await().atMost(Duration.ofSeconds(20)).until { page(0).size() == 2 && page(2).size() == 1 }
        val exported = page(0) + page(2)
        // The export lists newest first, so the order is article 3, then 2, then 1.
        assertEquals(ids.reversed(), exported.map { it["id"].asText() })
        // The article inside the chapter also reports the wiki's id.
        assertEquals(List(3) { wikiId }, exported.map { it["wikiId"].asText() })
        // A limit above 1000 is refused with 400.
        assertEquals(400, call("GET", "/rest/export/articles?limit=1001").status)
    }

    @Test
    fun `link migration makes absolute links relative, and the ProseMirror export makes them absolute with the tenant origin and escapes markup`() {
        val id = article(wiki(), "Links", linkDoc("Siehe", "https://old.example.com/wiki/wikis/x?y=1"))
        // Links whose host is oldBase lose their scheme and host, so only the path and query
        // remain.
        assertEquals(200, call("POST", "/internal/migrate/relativizeLinks?oldBase=old.example.com", profile = null).status)
        assertEquals(linkDoc("Siehe", "/wiki/wikis/x?y=1"), call("GET", "/api/articles/$id").body!!["content"].asText())
        // The id contains a comma, so it is encoded. The relative href is made absolute with the
        // tenant's origin, and the relative form is kept as the title.
        val html = call("GET", "/rest/export/articles/prosemirror?articleIds=${encode(id)}").body!![id].asText()
        assertEquals("<p><strong>Siehe </strong><a href=\"http://acme.localhost:8080/wiki/wikis/x?y=1\" title=\"/wiki/wikis/x?y=1\" " +
            "target=\"_blank\" rel=\"noopener noreferrer\">Link</a></p>", html)

        // The uploaded file's temporary id is used as the image's drive-id.
        val image = upload("image/png", "chart.png")
        val markup = """{"type":"doc","content":[{"type":"paragraph","content":[{"type":"text","text":"a <b>"},""" +
            """{"type":"internalLink","attrs":{"type":"WIKI","title":"Say \"hi\"","id":"x"}}]},""" +
            """{"type":"image","attrs":{"drive-id":"$image","alt":"5\" screen"}},{"type":"person","attrs":{"id":"PROFILE,1","description":"Bob \"B\""}},""" +
            """{"type":"youtubeVideo","attrs":{"id":"a\"b"}},{"type":"vimeoVideo","attrs":{"id":"1\"2"}}]}"""
        val marked = article(wiki(), "Markup", markup)
        val exported = call("GET", "/rest/export/articles/prosemirror?articleIds=${encode(marked)}").body!![marked].asText()
        // Each fragment shows escaping: < and > in text become &lt; and &gt;, and a double quote
        // in an attribute becomes &quot;.
        listOf("<p>a &lt;b&gt;<a", "title=\"Say &quot;hi&quot;\"", "alt=\"5&quot; screen\"", "description=\"Bob &quot;B&quot;\"", "embed/a&quot;b\"", "video/1&quot;2\"")
            .forEach { assertTrue(exported.contains(it), it) }
    }
}
