/*
 * Renders its children back to back with no wrapping element.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

data class Doc(private val content: List<Node> = emptyList()) : Node {
    override fun toDom(baseURL: String) = toDom(content, baseURL)
}
