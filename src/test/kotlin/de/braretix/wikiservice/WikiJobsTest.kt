/*
 * Drives the wiki lifecycle, permissions, previews, move targets, subscriptions and overview
 * settings through the REST API as the seeded profiles. Most calls run as profile 1, which is
 * manager of the wikis it creates. Other profiles check what a reader, a profile without a grant,
 * and profile 2 may do.
 */
package de.braretix.wikiservice

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WikiJobsTest : IntegrationTest() {

    /**
     * Returns the whole Answer so that callers can check the status.
     */
    private fun wiki(title: String) = call("POST", "/api/wikis", body = mapOf("title" to title, "description" to "All we know"))

    @Test
    fun `a wiki is created, read, counted, updated and deleted`() {
        val created = wiki("Handbook")
        assertEquals(200, created.status)
        val id = created.body!!["id"].asText()

        val read = call("GET", "/api/wikis/$id")
        assertEquals("Handbook", read.body!!["title"].asText())
        // The creating profile is manager of its new wiki.
        assertTrue(read.body["isManager"].asBoolean())
        assertEquals(0, call("GET", "/api/wikis/$id/contentCount").body!!["articleCount"].asInt())

        val updated = call("PUT", "/api/wikis/$id", body = mapOf("title" to "Manual", "description" to "All we know"))
        assertEquals("Manual", updated.body!!["title"].asText())

        assertEquals(200, call("DELETE", "/api/wikis/$id").status)
        // After deletion, reading the wiki gives 404.
        assertEquals(404, call("GET", "/api/wikis/$id").status)
    }

    @Test
    fun `permissions let a reader read but not write, and keep other tenants out`() {
        val id = wiki("Team space").body!!["id"].asText()
        // Without a grant, profile 3 is refused.
        assertEquals(403, call("GET", "/api/wikis/$id", profile = 3).status)

        val permissions = call("PUT", "/api/wikis/$id/permissions", body = listOf(
            mapOf("granteeId" to "PROFILE,1", "type" to "MANAGER"),
            mapOf("granteeId" to "PROFILE,3", "type" to "READER"),
            mapOf("granteeId" to "USER_GROUP,c0000000-0000-4000-8000-00000000000a", "type" to "READER"),
        )).body!!
        // Names are resolved for profile grantees and for the user group grantee.
        assertEquals(setOf("Alice Adams", "Carol Clark", "Acme Editors"), permissions.map { it["grantee"]["name"].asText() }.toSet())
        // A later read returns exactly the three grants just sent.
        assertEquals(3, call("GET", "/api/wikis/$id/permissions").body!!.size())

        assertEquals(200, call("GET", "/api/wikis/$id", profile = 3).status)
        // READER gives read access but not write access.
        assertFalse(call("GET", "/api/wikis/$id", profile = 3).body!!["isWriter"].asBoolean())
        assertEquals(403, call("PUT", "/api/wikis/$id", profile = 3, body = mapOf("title" to "Mine", "description" to "d")).status)
        assertEquals(403, call("GET", "/api/wikis/$id/permissions", profile = 3).status)
        // Profile 4 stays refused even after the grants.
        assertEquals(403, call("GET", "/api/wikis/$id", profile = 4).status)
        // Profile 2 reads the wiki without holding any grant.
        assertEquals(200, call("GET", "/api/wikis/$id", profile = 2).status)
    }

    @Test
    fun `previews, move targets, subscriptions and overview settings`() {
        val id = wiki("Zebra crossing").body!!["id"].asText()

        val previews = call("GET", "/api/wikiPreviews?sortKey=TITLE&sortDirection=DESCENDING&pageSize=100").body!!["content"]
        assertTrue(previews.any { it["id"].asText() == id })
        val titles = previews.map { it["title"].asText() }
        // Only the order within the returned page of up to 100 items is checked.
        assertEquals(titles.sortedDescending(), titles)
        // Searching for zebra finds the title Zebra crossing regardless of case, and the list must
        // hold only this wiki.
        assertEquals(listOf(id), call("GET", "/api/wikiMoveTargets?queryString=zebra").body!!.map { it["id"].asText() })

        val subscription = call("PUT", "/api/subscriptions", body = mapOf("itemId" to id, "subscriptionState" to "FAVORITE"))
        assertEquals("FAVORITE", subscription.body!!["subscriptionState"].asText())
        val subscribed = call("GET", "/api/subscribedItems").body!!["content"]
        assertTrue(subscribed.any { it["id"].asText() == id })

        val config = mapOf("key" to "UPDATED", "direction" to "DESCENDING", "display" to "TABLE")
        // The answer echoes the stored display value.
        assertEquals(config["display"], call("PUT", "/api/overviewConfig", body = config).body!!["display"].asText())
        val global = call("GET", "/api/globalConfig").body!!
        assertTrue(global["mayCreateWiki"].asBoolean())
        // The overview setting saved above is returned inside the global config.
        assertEquals("UPDATED", global["wikiOverviewConfig"]["key"].asText())
    }
}
