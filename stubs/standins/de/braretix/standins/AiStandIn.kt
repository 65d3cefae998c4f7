// Stands in for the AI service: says whether a tenant has LLM settings and streams an answer built from the prompt as SSE.
package de.braretix.standins

import com.fasterxml.jackson.databind.JsonNode
import com.sun.net.httpserver.HttpExchange

class AiStandIn(seed: JsonNode) {
    private val llmTenants = seed["tenants"].filter { it["llmSettings"]?.isObject == true }.map { it.text("id") }.toSet()

    fun handle(ex: HttpExchange) = when (ex.route("/ai")) {
        "GET /internal/llm/available" -> ex.reply(200, (ex.query("tenantId") in llmTenants).toString())
        "POST /internal/llm/generate/stream" -> stream(ex)
        else -> ex.reply(404, "")
    }

    /** The prompt's text (after "Text:", else after "Instruction:") word by word in upper case, then `done`. */
    private fun stream(ex: HttpExchange) {
        val prompt = json.readTree(ex.body()).text("prompt").orEmpty()
        val words = prompt.substringAfter("Text:", prompt.substringAfter("Instruction:")).split(Regex("\\s+")).filter { it.isNotEmpty() }
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        ex.responseBody.use { out ->
            fun event(name: String, data: Map<String, String>) {
                out.write("event: $name\ndata: ${json.writeValueAsString(data)}\n\n".toByteArray())
                out.flush()
            }
            words.forEachIndexed { i, w -> event("text", mapOf("text" to (if (i > 0) " " else "") + w.uppercase())) }
            event("done", mapOf("finishReason" to "stop"))
        }
    }
}
