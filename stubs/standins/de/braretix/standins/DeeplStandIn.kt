// Stands in for the DeepL API (POST /v2/translate): keeps each text's XML tags and marks every text node with the target language.
package de.braretix.standins

import com.fasterxml.jackson.databind.JsonNode
import com.sun.net.httpserver.HttpExchange

class DeeplStandIn(seed: JsonNode) {
    private val keys = seed["tenants"].mapNotNull { it.text("deeplKey") }.toSet()

    fun handle(ex: HttpExchange) {
        if (ex.route("/deepl") != "POST /v2/translate") return ex.reply(404, "")
        if (ex.requestHeaders.getFirst("Authorization")?.removePrefix("DeepL-Auth-Key ") !in keys) {
            return ex.reply(403, """{"message":"Wrong DeepL-Auth-Key"}""")
        }
        val form = parseForm(String(ex.body()))
        val lang = form.first { it.first == "target_lang" }.second.substringBefore('-').uppercase()
        // Fixed source language (DE for target EN, else EN); DeepL detects it instead.
        val translations = form.filter { it.first == "text" }.map { (_, text) ->
            mapOf("detected_source_language" to if (lang == "EN") "DE" else "EN", "text" to mark(text, lang), "billed_characters" to text.length)
        }
        ex.reply(200, json.writeValueAsString(mapOf("translations" to translations)))
    }

    /** `<a><b>Hallo</b></a>` -> `<a><b>[DE] Hallo</b></a>`: tags stay, each non-blank text node gets the language mark. */
    private fun mark(text: String, lang: String) = Regex("<[^>]*>|[^<]+").replace(text) { m ->
        val v = m.value
        if (v.startsWith("<") || v.isBlank()) v else v.takeWhile(Char::isWhitespace) + "[$lang] " + v.trimStart()
    }
}
