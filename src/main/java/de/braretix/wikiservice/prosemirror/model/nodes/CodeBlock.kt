/*
 * Renders its child nodes inside pre and code elements, keeping whitespace.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

data class CodeBlock(private val content: List<Node> = emptyList()) : Node {
    override fun toDom(baseURL: String) = "<pre><code>${toDom(content, baseURL)}</code></pre>"
}
