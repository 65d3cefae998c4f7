/*
 * Sends literal GraphQL query strings through call() to cover wikis, chapters, articles,
 * subscriptions, user settings and the depth and complexity limits. gql requires HTTP 200 even for
 * failing queries, because their errors arrive in the errors array; data also requires that no
 * errors are present, and errorOf returns the first error. Titles and ids are placed into the
 * query text unescaped, so they must contain no double quotes.
 */
package de.braretix.wikiservice.graphql

import com.fasterxml.jackson.databind.JsonNode
import de.braretix.wikiservice.IntegrationTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

class GraphQLTest : IntegrationTest() {

    private fun gql(query: String, profile: Long = 1): JsonNode {
        val answer = call("POST", "/graphql", profile, mapOf("query" to query))
        assertEquals(200, answer.status)
        return answer.body!!
    }

    /** The data of an answer that must carry no errors. */
    private fun data(query: String, profile: Long = 1): JsonNode =
        gql(query, profile).also { assertNull(it["errors"], it.toString()) }["data"]

    private fun errorOf(query: String, profile: Long = 1): JsonNode = gql(query, profile)["errors"][0]

    private fun titles(list: JsonNode) = list.map { it["title"].asText() }

    /**
     * Even with an empty permissions list, the creator ends up with a MANAGER grant.
     */
    private fun createWiki(title: String) =
        data("""mutation { createWiki(wiki: {title: "$title", description: "About $title", permissions: []}) { id } }""")["createWiki"]["id"].asText()

    private fun createChapter(title: String, parentId: String) =
        data("""mutation { createChapter(chapter: {title: "$title", parentId: "$parentId"}) { id } }""")["createChapter"]["id"].asText()

    /** ProseMirror content with one heading, as a GraphQL string literal. */
    private fun content(heading: String) = mapper.writeValueAsString(mapper.writeValueAsString(mapOf("type" to "doc", "content" to listOf(
        mapOf("type" to "heading", "attrs" to mapOf("level" to 1, "id" to UUID.randomUUID().toString()), "content" to listOf(mapOf("type" to "text", "text" to heading))),
    ))))

    /**
     * content() already returns a quoted and escaped GraphQL string, so it is inserted without
     * quotes.
     */
    private fun createArticle(title: String, parentId: String) = data(
        """mutation { createArticle(article: {parentId: "$parentId", title: "$title", content: ${content(title)}, textContent: "$title", draft: false}) { id } }""",
    )["createArticle"]["id"].asText()

    @Test
    fun `wikis are created, read, listed, updated, shared and deleted`() {
        val id = createWiki("Handbook")
        val wiki = data(
            """{ wiki(id: "$id") { title description createdAt updatedBy { fullName } articleCount chapterCount
               userInfo { isManager isWriter mayReadArticleVersionHistory } permissions { type grantee { name } } } }""",
        )["wiki"]
        assertEquals("About Handbook", wiki["description"].asText())
        assertEquals("Alice Adams", wiki["updatedBy"]["fullName"].asText())
        assertTrue(wiki["userInfo"]["isManager"].asBoolean())
        // A new wiki has no articles and no chapters.
        assertEquals(0, wiki["articleCount"].asInt() + wiki["chapterCount"].asInt())
        assertEquals("MANAGER Alice Adams", wiki["permissions"].joinToString { "${it["type"].asText()} ${it["grantee"]["name"].asText()}" })
        assertTrue(data("{ wikis(size: 100) { id } }")["wikis"].any { it["id"].asText() == id })

        val updated = data(
            """mutation { updateWiki(id: "$id", wiki: {title: "Manual", permissions: [{granteeId: "PROFILE,1", type: MANAGER}, {granteeId: "PROFILE,3", type: READER}]}) { title description } }""",
        )["updateWiki"]
        // The update sets only title and permissions; the description keeps its old value.
        assertEquals("Manual About Handbook", "${updated["title"].asText()} ${updated["description"].asText()}")
        // Profile 3 can read the wiki through the READER grant just added.
        assertEquals("Manual", data("""{ wiki(id: "$id") { title } }""", profile = 3)["wiki"]["title"].asText())

        assertEquals(id, data("""mutation { deleteWiki(id: "$id") { id } }""")["deleteWiki"]["id"].asText())
        // After deletion, reading the wiki gives NOT_FOUND in the error extensions.
        assertEquals("NOT_FOUND", errorOf("""{ wiki(id: "$id") { id } }""")["extensions"]["code"].asText())
    }

    @Test
    fun `another tenant may not read a wiki`() {
        val id = createWiki("Private")
        val error = errorOf("""{ wiki(id: "$id") { title } }""", profile = 4)
        assertEquals("NOT_ALLOWED", error["extensions"]["code"].asText())
    }

    @Test
    fun `chapters are nested, renamed, reordered in the table of contents and deleted`() {
        val wikiId = createWiki("Chapters")
        val first = createChapter("First", wikiId)
        val second = createChapter("Second", wikiId)
        val sub = createChapter("Sub", first)
        val chapter = data(
            """{ chapter(id: "$sub") { title updatedBy { fullName } wiki { title } ancestors { title } tableOfContents { title items { title } } } }""",
        )["chapter"]
        // Ancestors run from the wiki down to the direct parent and exclude the chapter itself.
        assertEquals(listOf("Chapters", "First"), titles(chapter["ancestors"]))
        assertEquals("Chapters", chapter["wiki"]["title"].asText())
        assertEquals("Alice Adams", chapter["updatedBy"]["fullName"].asText())
        assertEquals("Sub", data("""{ chapter(id: "$first") { tableOfContents { items { title } } } }""")["chapter"]["tableOfContents"]["items"][0]["title"].asText())

        // Changing parentId moves Sub from First to Second while it is renamed.
        val renamed = data("""mutation { updateChapter(id: "$sub", chapter: {title: "Renamed", parentId: "$second"}) { title parentId } }""")
        assertEquals(second, renamed["updateChapter"]["parentId"].asText())
        val items = "{ tableOfContents(id: \"$wikiId\") { mayEdit maxChapterDepth items { __typename id title level } } }"
        val toc = data(items)["tableOfContents"]
        assertEquals(listOf("First", "Second", "Renamed"), titles(toc["items"]))
        // The table of contents is a flat list with levels: First 0, Second 0, and Renamed 1 under
        // Second.
        assertEquals(listOf(0, 0, 1), toc["items"].map { it["level"].asInt() })
        assertEquals("TableOfContentsChapter", toc["items"][0]["__typename"].asText())

        // Items are given in the new order, each with its parent, so Second comes first with
        // Renamed under it.
        val order = """[{id: "$second", parentId: "$wikiId"}, {id: "$sub", parentId: "$second"}, {id: "$first", parentId: "$wikiId"}]"""
        assertTrue(data("""mutation { updateTableOfContents(tableOfContents: {wikiId: "$wikiId", items: $order}) }""")["updateTableOfContents"].asBoolean())
        assertEquals(listOf("Second", "Renamed", "First"), titles(data(items)["tableOfContents"]["items"]))

        data("""mutation { deleteChapter(id: "$first") { id } }""")
        val wiki = data("""{ wiki(id: "$wikiId") { chapterCount chapters { title chapters { title } } } }""")["wiki"]
        // Deleting First leaves two chapters, Second and Renamed.
        assertEquals(2, wiki["chapterCount"].asInt())
        assertEquals(listOf("Second"), titles(wiki["chapters"]))
        assertEquals(listOf("Renamed"), titles(wiki["chapters"][0]["chapters"]))
    }

    @Test
    fun `articles are created, read, edited, updated, moved and deleted`() {
        val wikiId = createWiki("Articles")
        val chapterId = createChapter("Guides", wikiId)
        val id = createArticle("Intro", chapterId)
        val article = data(
            """{ article(id: "$id") { title versionNumber articleVersionId updatedBy { fullName } ancestors { title } wiki { title }
               headings { text sortOrder } articleVersions { title updatedBy { fullName } } } }""",
        )["article"]
        // A newly created article starts at version 1.
        assertEquals(1, article["versionNumber"].asInt())
        assertEquals(listOf("Articles", "Guides"), titles(article["ancestors"]))
        assertEquals("Intro", article["headings"][0]["text"].asText())
        assertEquals("Alice Adams", article["articleVersions"][0]["updatedBy"]["fullName"].asText())

        assertTrue(data("""mutation { updateArticleEditingToken(id: "$id") }""")["updateArticleEditingToken"].asBoolean())
        // Taking the editing token records the caller as the one who started editing.
        assertEquals("Alice Adams", data("""{ article(id: "$id") { editingStartedBy { fullName } } }""")["article"]["editingStartedBy"]["fullName"].asText())
        assertTrue(data("""mutation { deleteArticleEditingToken(id: "$id") }""")["deleteArticleEditingToken"].asBoolean())

        val updated = data(
            """mutation { updateArticle(id: "$id", article: {title: "Start", content: ${content("Start")}, textContent: "Start", draft: false}) { title versionNumber } }""",
        )["updateArticle"]
        // A published update raises the version number to 2.
        assertEquals("Start 2", "${updated["title"].asText()} ${updated["versionNumber"].asInt()}")
        // The first version still holds the old title.
        assertEquals("Intro", data("""{ articleVersion(id: "${article["articleVersionId"].asText()}") { title } }""")["articleVersion"]["title"].asText())

        assertEquals(wikiId, data("""mutation { moveArticle(id: "$id", toParent: "$wikiId") { parentId } }""")["moveArticle"]["parentId"].asText())
        val wiki = data("""{ wiki(id: "$wikiId") { articleCount articles { title } chapters { articles { title } } } }""")["wiki"]
        assertEquals(listOf("Start"), titles(wiki["articles"]))
        // After the move, the chapter holds no articles.
        assertEquals(0, wiki["chapters"][0]["articles"].size())

        data("""mutation { deleteArticle(id: "$id") { id } }""")
        assertEquals(0, data("""{ wiki(id: "$wikiId") { articleCount } }""")["wiki"]["articleCount"].asInt())
    }

    @Test
    fun `wikis, chapters and articles are subscribed and unsubscribed`() {
        val wikiId = createWiki("News")
        val chapterId = createChapter("Daily", wikiId)
        val articleId = createArticle("Today", chapterId)
        // true sets FAVORITE_WITH_NOTIFICATIONS and false sets NONE.
        fun subscribe(id: String, on: Boolean) =
            data("""mutation { setSubscription(itemId: "$id", isSubscribed: $on) { itemId subscriptionState } }""")["setSubscription"]
        assertEquals("FAVORITE_WITH_NOTIFICATIONS", subscribe(wikiId, true)["subscriptionState"].asText())
        subscribe(chapterId, true)
        subscribe(articleId, true)

        val subscribed = data(
            """{ wikis(onlySubscribedWikis: true, size: 100) { id subscription { subscriptionState } }
               subscribedChapters(size: 100) { id subscription { subscriptionState } }
               subscribedArticles(size: 100) { id title ancestors { title } subscription { subscriptionState } } }""",
        )
        assertEquals("FAVORITE_WITH_NOTIFICATIONS", subscribed["wikis"].first { it["id"].asText() == wikiId }["subscription"]["subscriptionState"].asText())
        assertTrue(subscribed["subscribedChapters"].any { it["id"].asText() == chapterId })
        val article = subscribed["subscribedArticles"].first { it["id"].asText() == articleId }
        // Ancestors of the subscribed article are its wiki and its chapter.
        assertEquals(listOf("News", "Daily"), titles(article["ancestors"]))

        assertEquals("NONE", subscribe(articleId, false)["subscriptionState"].asText())
        assertFalse(data("{ subscribedArticles(size: 100) { id } }")["subscribedArticles"].any { it["id"].asText() == articleId })
    }

    @Test
    fun `global user info and the wiki overview`() {
        val overview = "overview { sort direction display }"
        assertTrue(data("{ globalUserInfo { mayCreateWiki $overview } }")["globalUserInfo"]["mayCreateWiki"].asBoolean())
        val set = data("mutation { setWikiOverview(sort: TITLE, direction: DESCENDING, display: TABLE) { sort direction display } }")
        // joinToString iterates over the object's field values in the requested order.
        assertEquals("TITLE DESCENDING TABLE", set["setWikiOverview"].joinToString(" ") { it.asText() })
        // The stored overview setting is read back equal as JSON.
        assertEquals(set["setWikiOverview"], data("{ globalUserInfo { $overview } }")["globalUserInfo"]["overview"])
    }

    @Test
    fun `too deep and too complex queries are refused`() {
        // Folding wraps id in six levels of chapters; with wiki at the outer level this gives
        // depth 8, for example wiki, six chapters levels, then id.
        val six = (1..6).fold("id") { inner, _ -> "chapters { $inner }" }
        // The wiki id is random, so the test expects the depth check to fail before the unknown
        // wiki is looked up.
        val depth = errorOf("""{ wiki(id: "WIKI_WIKI,${UUID.randomUUID()}") { $six } }""")["message"].asText()
        assertTrue(depth.contains("maximum query depth exceeded 8 > 7"), depth)
        // Nested lists and their fields inside an unsized wikis list push the query past the
        // complexity limit.
        val complex = errorOf(
            """{ wikis { updatedBy { fullName } permissions { type } userInfo { isWriter } tableOfContents { title } articles { ancestors { title } }
               chapters { updatedBy { fullName } ancestors { title } tableOfContents { title } articles { updatedBy { fullName } articleVersions { id } } } } }""",
        )["message"].asText()
        assertTrue(complex.contains("maximum query complexity exceeded"), complex)
    }
}
