/*
 * Wraps the joined HTML of its child nodes in a p element; an empty content list yields an empty p
 * element.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

/**
 * A Paragraph.
 *
 * ```json
 * {
 *   "type": "Paragraph",
 *   "content": []
 * }
 * ```
 */
data class Paragraph(
    private val content: List<Node> = listOf()
) :
    Node {
    override fun toDom(baseURL: String): String {
        val content = content.toDom(baseURL)
        return "<p>$content</p>"
    }
}
