/*
 * Wraps already-rendered inline content in a u element; it holds no state, so every Underline
 * equals every other.
 */
package de.braretix.wikiservice.prosemirror.model.marks

class Underline : Mark {
    override fun toDom(content: String, baseURL: String): String = "<u>$content</u>"

    override fun equals(other: Any?) = this === other || other is Underline

    override fun hashCode() = javaClass.hashCode()

    override fun toString() = "Underline()"
}
