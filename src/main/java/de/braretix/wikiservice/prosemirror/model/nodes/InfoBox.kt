package de.braretix.wikiservice.prosemirror.model.nodes

/**
 * An Info Box.
 *
 * ```json
 * {
 *   "type": "InfoBox",
 *   "content": [
 *     {
 *       "type": "Paragraph",
 *       "content": [
 *         {"type": "Text", "text": "Something ...."},
 *         {
 *           "type": "InternalLink",
 *           "attrs": {"type": "CHAPTER", "title": "Some other Title", "id": "fjsdfasdfjasdf", "headingId": "jowie"}
 *         }
 *       ]
 *     }
 *   ]
 * }
 * ```
 */
data class InfoBox(
    private val content: List<Node> = listOf()
) : Node {
    /**
     * Children render in order inside the div. Empty content still yields the styled, empty box.
     */
    override fun toDom(baseURL: String): String {
        val content = content.toDom(baseURL)
        return """<div class="prosemirror__infobox">$content</div>"""
    }
}
