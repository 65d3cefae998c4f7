/*
 * Renders a heading one HTML level deeper than the stored level, with an optional escaped id
 * attribute.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

data class Heading(
    val level: Int = 1,
    val id: String? = null,
    private val content: List<Node> = emptyList()
) : Node {
    /**
     * A stored level of 1 gives h2 and a level of 2 gives h3; a null id leaves out the attribute.
     */
    override fun toDom(baseURL: String): String =
        "<h${level + 1}${if (id != null) " id=\"${escapeHtml(id)}\"" else ""}>${toDom(content, baseURL)}</h${level + 1}>"

    private fun escapeHtml(value: String): String =
        value.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")

    companion object {
        // A missing level defaults to 1; a level that is not an Int throws ClassCastException.
        fun fromJSON(
            attrs: Map<String, Any>,
            content: List<Node> = emptyList()
        ) = Heading(attrs.getOrDefault("level", 1) as Int, attrs["id"] as String?, content)
    }
}
