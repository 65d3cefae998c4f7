/*
 * Wraps content in a span styled with the chosen color's rgba background.
 */
package de.braretix.wikiservice.prosemirror.model.marks

data class BackgroundColor(private val color: BackgroundColors) : Mark {
    override fun toDom(content: String, baseURL: String): String =
            "<span style=\"background-color: ${color.rgba};\">$content</span>"

    companion object {
        fun colorFromAttrs(json: Map<String, Any>): BackgroundColors {
            // A non-string color throws ClassCastException here, outside runCatching.
            val color = json["color"] as String? ?: "undefined"
            // Names are upper-cased before lookup; unmatched names fall back to UNDEFINED.
            return runCatching { BackgroundColors.valueOf(color.uppercase()) }.getOrDefault(BackgroundColors.UNDEFINED)
        }
    }
}
