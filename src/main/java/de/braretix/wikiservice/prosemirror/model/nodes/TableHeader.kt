package de.braretix.wikiservice.prosemirror.model.nodes

data class TableHeader(private val content: List<Node> = emptyList()) : Node {

    override fun toDom(baseURL: String): String {
        // Child nodes render in order, so empty content gives "<th></th>".
        return "<th>" + Node.toDom(content, baseURL) + "</th>"
    }
}
