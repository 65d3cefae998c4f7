// Stands in for the search service (its internal API): keeps indexed documents in memory and answers searches by filtering them.
package de.braretix.standins

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.HttpExchange
import java.math.BigDecimal
import java.time.Instant

class SearchStandIn(private val permission: PermissionStandIn) {
    private val docs = LinkedHashMap<String, ObjectNode>() // canonical id -> document

    fun handle(ex: HttpExchange) = synchronized(this) {
        when (ex.route("/search")) {
            "GET /internal/version" -> ex.reply(200, appConfig("just.version"), "text/plain")
            "POST /internal/indexSolrDocuments" -> json.readTree(ex.body()).forEach { index(it as ObjectNode) }.also { ex.reply(200, "OK", "text/plain") }
            "POST /internal/deleteSolrDocuments" -> json.readTree(ex.body()).forEach { docs.remove(it.asText()) }.also { ex.reply(200, "OK", "text/plain") }
            "POST /internal/search" -> ex.reply(200, json.writeValueAsString(search(json.readTree(ex.body()))))
            else -> ex.reply(404, "")
        }
    }

    private fun index(doc: ObjectNode) {
        val id = doc.text("id")!!
        when (doc.remove("indexType")?.asText()) {
            "fullIndex" -> docs[id] = doc
            "metadataUpdate" -> docs[id] = doc.also { d -> docs[id]?.get("content")?.let { d.set<JsonNode>("content", it) } }
            "contentUpdate" -> docs.getOrPut(id) { json.createObjectNode().put("id", id) }.set<JsonNode>("content", doc["content"])
        }
    }

    private fun search(p: JsonNode): JsonNode {
        fun set(name: String) = p[name]?.takeIf { it.isArray && !it.isEmpty }?.map { it.asText() }?.toSet()
        val apps = set("apps")
        val types = set("type")
        val ids = set("ids")
        val tenant = p.text("tenantId")
        val since = p["lastUpdateSeen"]?.takeUnless { it.isNull }?.let(::epochMillis)
        val roles = p.text("profileId")?.let(permission::rolesOf)
        val q = p.text("q").orEmpty().trim().lowercase()
        val hits = docs.values.filter { d ->
            d.has("type") && (apps == null || d.text("app") in apps) && (types == null || d.text("type") in types) &&
                (ids == null || d.text("id") in ids) && (tenant == null || tenantOf(d) == tenant) &&
                (since == null || epochMillis(d["modifiedDate"]) > since) && (roles == null || visible(d, roles)) &&
                (q.isEmpty() || texts(d).any { it.lowercase().contains(q) })
        }
        val sorted = when (p.text("sortBy")) {
            "NAME" -> hits.sortedBy { (it.text("nameSort") ?: it.text("name")).orEmpty().lowercase() }
            "MODIFY_DATE" -> hits.sortedBy { epochMillis(it["modifiedDate"]) }
            "JUST_APP_ID" -> hits.sortedBy { it.text("app") }
            else -> hits // SCORE: every score is 1.0
        }.let { if (p.text("sortDirection") == "DESC") it.reversed() else it }
        val page = sorted.drop(p["offset"]?.asInt() ?: 0).let { list -> (p.text("max") ?: p.text("size"))?.let { list.take(it.toInt()) } ?: list }
        return json.createObjectNode().put("totalCount", hits.size).set(
            "results",
            json.createArrayNode().addAll(page.map { d ->
                json.createObjectNode().put("id", d.text("id")).put("app", d.text("app")).put("type", d.text("type"))
                    .put("name", d.text("name").orEmpty()).put("parentId", d.text("parentId")).put("content", d.text("content").orEmpty())
                    .put("modifyDate", epochMillis(d["modifiedDate"])).also { r ->
                        listOf("additionalFields", "searchableFields").forEach { r.set<JsonNode>(it, d[it]?.takeIf { f -> f.isObject } ?: json.createObjectNode()) }
                        r.set<JsonNode>("highlightedFields", json.createObjectNode())
                    }.put("score", 1.0)
            }),
        )
    }

    private fun texts(d: JsonNode) = listOfNotNull(d.text("name"), d.text("content")) +
        d["searchableFields"]?.takeIf { it.isObject }?.flatMap { values -> values.map { it.asText() } }.orEmpty()

    /** A chapter or article may lack tenantId: it belongs to the tenant of its visibleByParentId (or parentId) document. */
    private fun tenantOf(d: JsonNode?): String? =
        d?.text("tenantId") ?: d?.let { (it.text("visibleByParentId") ?: it.text("parentId"))?.let { id -> tenantOf(docs[id]) } }

    /** Visible when the roles meet the visibility holder's (visibleByParentId, else the document's) visibleForRoles, or restrictedVisibleForRoles when restricted. */
    private fun visible(d: JsonNode, roles: Set<String>): Boolean {
        val holder = d.text("visibleByParentId")?.let { docs[it] ?: return false } ?: d
        val field = if (d["visibilityRestricted"]?.asBoolean() == true) "restrictedVisibleForRoles" else "visibleForRoles"
        return holder[field]?.any { it.asText() in roles } == true
    }

    /** Instants arrive as decimal epoch seconds, Dates as epoch millis (integral, > 1e11), either may come as ISO text. */
    private fun epochMillis(n: JsonNode?): Long = when {
        n == null || n.isNull -> 0
        n.isTextual -> Instant.parse(n.asText()).toEpochMilli()
        n.isIntegralNumber && n.asLong() > 100_000_000_000 -> n.asLong()
        else -> n.decimalValue().multiply(BigDecimal(1000)).toLong()
    }
}
