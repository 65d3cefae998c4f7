/*
 * Renders a horizontal rule element; instances hold no state, so any two compare equal.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

class HorizontalRule : Node {
    override fun toDom(baseURL: String) = "<hr>"

    override fun equals(other: Any?) = this === other || other is HorizontalRule

    override fun hashCode() = javaClass.hashCode()

    override fun toString() = "HR()"
}
