package de.braretix.wikiservice.prosemirror.model.nodes

/**
 * Interface implemented by all Prosemirror nodes.
 */
interface Node {
    /**
     * Converts a node into its DOM representation.
     */
    fun toDom(baseURL: String): String

    companion object {
        /**
         * Joins the DOM representation of all inner nodes to a string.
         */
        fun List<Node>.toDom(baseURL: String): String = this.joinToString("") { it.toDom(baseURL) }
    }
}
