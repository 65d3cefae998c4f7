package de.braretix.wikiservice.prosemirror.model.nodes

data class TableCell(private val content: List<Node> = emptyList()) : Node {

    override fun toDom(baseURL: String): String {
        // Child nodes render in order, so empty content gives "<td></td>".
        return "<td>" + Node.toDom(content, baseURL) + "</td>"
    }
}
