package de.braretix.wikiservice.prosemirror.model.nodes

data class Table(private val content: List<Node> = emptyList()) : Node {

    override fun toDom(baseURL: String): String {
        // All rows go into a single tbody, and no thead is emitted.
        return "<table><tbody>" + Node.toDom(content, baseURL) + "</tbody></table>"
    }
}
