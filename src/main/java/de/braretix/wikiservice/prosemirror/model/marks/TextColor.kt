/*
 * Wraps content in a span colored with the chosen color's rgb value.
 */
package de.braretix.wikiservice.prosemirror.model.marks

data class TextColor(private val color: TextColors) : Mark {
    override fun toDom(content: String, baseURL: String): String =
            "<span style=\"color: ${color.rgb};\">$content</span>"

    companion object {
        fun colorFromAttrs(json: Map<String, Any>): TextColors {
            val color = json["color"] as String? ?: "undefined"
            // Names are upper-cased before lookup; unmatched or missing names fall back to
            // UNDEFINED.
            return runCatching { TextColors.valueOf(color.uppercase()) }
                    .getOrDefault(TextColors.UNDEFINED)
        }
    }
}
