package de.braretix.wikiservice

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WikiJobsTest : IntegrationTest() {

    @Test
    fun `a wiki is created, read, updated and deleted`() {
        val created = call("POST", "/api/wikis", body = mapOf("title" to "Handbook", "description" to "All we know"))
        assertEquals(200, created.status)
        val id = created.body!!["id"].asText()

        val read = call("GET", "/api/wikis/$id")
        assertEquals("Handbook", read.body!!["title"].asText())
        assertEquals(true, read.body["isManager"].asBoolean())

        val updated = call("PUT", "/api/wikis/$id", body = mapOf("title" to "Manual", "description" to "All we know"))
        assertEquals("Manual", updated.body!!["title"].asText())

        assertEquals(200, call("DELETE", "/api/wikis/$id").status)
        assertEquals(404, call("GET", "/api/wikis/$id").status)
    }
}
