package de.braretix.wikiservice.prosemirror.model.nodes

data class TableRow(private val content: List<Node> = emptyList()) : Node {

    override fun toDom(baseURL: String): String {
        // Cells render in list order, so empty content gives "<tr></tr>".
        return "<tr>" + Node.toDom(content, baseURL) + "</tr>"
    }
}
