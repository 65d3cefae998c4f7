// Stands in for the drive service: keeps uploaded temp files in memory and moves them to an item, answering their metadata.
package de.braretix.standins

import com.sun.net.httpserver.HttpExchange
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class DriveStandIn {
    private class DriveFile(val name: String, val mimeType: String, val bytes: ByteArray, val created: Instant) {
        var itemId: String? = null // the item it was moved to
    }

    private val files = ConcurrentHashMap<String, DriveFile>()

    fun handle(ex: HttpExchange) = when (ex.route("/drive")) {
        "POST /tmp" -> UUID.randomUUID().toString().let { id ->
            val type = ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
            files[id] = DriveFile(ex.query("name") ?: id, type, ex.body(), Instant.now())
            ex.reply(200, json.writeValueAsString(mapOf("id" to id)))
        }
        "POST /tmp/move" -> move(ex)
        else -> ex.reply(404, "")
    }

    private fun move(ex: HttpExchange) {
        val req = json.readTree(ex.body())
        val ids = req["tempFileIds"].map { it.asText() }
        ids.firstOrNull { !files.containsKey(it) }?.let { return ex.reply(404, """{"message":"unknown temp file $it"}""") }
        val owner = req["ownerId"].asText()
        val moved = ids.associateWith { id ->
            val f = files.getValue(id).also { it.itemId = req.text("targetItemId") }
            mapOf("id" to id, "name" to f.name, "mimeType" to f.mimeType, "ownerId" to owner, "size" to f.bytes.size, "created" to f.created.toString())
        }
        ex.reply(200, json.writeValueAsString(moved))
    }
}
