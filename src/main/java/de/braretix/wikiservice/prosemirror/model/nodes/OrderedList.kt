package de.braretix.wikiservice.prosemirror.model.nodes

/**
 * An ordered list.
 *
 * ```json
 * {
 *   "type": "OrderedList",
 *   "attrs": {
 *     "order": 2
 *   },
 *   "content": [
 *     {
 *       "type": "ListItem",
 *       "content": [{"type": "Paragraph"}]
 *     }
 *   ]
 * }
 * ```
 */
data class OrderedList(private val content: List<Node> = listOf()) : Node {
    /**
     * Items render in order inside a plain <ol>, and empty content gives <ol></ol>.
     */
    override fun toDom(baseURL: String): String {
        val content = content.toDom(baseURL)
        return "<ol>$content</ol>"
    }
}
