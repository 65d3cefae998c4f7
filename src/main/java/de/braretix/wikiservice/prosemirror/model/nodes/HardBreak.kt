package de.braretix.wikiservice.prosemirror.model.nodes

class HardBreak : Node {
    override fun toDom(baseURL: String): String = "<br>"

    /**
     * All HardBreak instances are equal because the node has no state.
     */
    override fun equals(other: Any?) = this === other || other is HardBreak

    override fun hashCode() = javaClass.hashCode()

    override fun toString() = "HardBreak()"
}
