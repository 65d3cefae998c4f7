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

/**
 * Joins the DOM representation of all inner nodes to a string. The node classes call it in three forms:
 * `toDom(content, baseURL)`, `Node.toDom(content, baseURL)` and `content.toDom(baseURL)`.
 */
fun toDom(content: List<Node>, baseURL: String): String = content.joinToString("") { it.toDom(baseURL) }

/**
 * All three forms join the children with no separator, and an empty list gives "".
 */
fun Node.Companion.toDom(content: List<Node>, baseURL: String): String = content.joinToString("") { it.toDom(baseURL) }

@JvmName("listToDom")
fun List<Node>.toDom(baseURL: String): String = joinToString("") { it.toDom(baseURL) }
