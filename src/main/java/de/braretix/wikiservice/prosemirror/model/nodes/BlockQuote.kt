package de.braretix.wikiservice.prosemirror.model.nodes

/**
 * An empty quote still renders as an empty blockquote element.
 */
data class BlockQuote(private val content: List<Node> = emptyList()) : Node {
    override fun toDom(baseURL: String) = "<blockquote>${toDom(content, baseURL)}</blockquote>"
}
