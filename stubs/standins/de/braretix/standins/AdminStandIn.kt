// Stands in for the admin service: answers a tenant's base URL (origin) from the seed.
package de.braretix.standins

import com.fasterxml.jackson.databind.JsonNode
import com.sun.net.httpserver.HttpExchange

class AdminStandIn(private val seed: JsonNode) {
    fun handle(ex: HttpExchange) {
        val tenant = Regex("GET /tenants/(?:TENANT,)?([^/]+)/origin").matchEntire(ex.route("/admin"))?.groupValues?.get(1)
        val origin = seed["tenants"].firstOrNull { it.text("id") == "TENANT,$tenant" }?.text("origin")
        if (origin == null) ex.reply(404, "") else ex.reply(200, origin, "text/plain")
    }
}
