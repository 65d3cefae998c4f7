package de.braretix.wikiservice.prosemirror.model.nodes

/**
 * The children are expected to render as list items.
 */
data class BulletList(private val content: List<Node> = emptyList()) : Node {
    override fun toDom(baseURL: String) = "<ul>${toDom(content, baseURL)}</ul>"
}
