package de.braretix.wikiservice.prosemirror.model.nodes

/**
 * A list item.
 *
 * ```json
 * {
 *   "type": "ListItem",
 *   "content": [
 *     { "type": "Paragraph" }
 *   ]
 * }
 * ```
 */
data class ListItem(private val content: List<Node> = listOf()) :
    Node {
    /**
     * Children render in order, and an empty item gives <li></li>.
     */
    override fun toDom(baseURL: String): String {
        val content = content.toDom(baseURL)
        return "<li>$content</li>"
    }
}
