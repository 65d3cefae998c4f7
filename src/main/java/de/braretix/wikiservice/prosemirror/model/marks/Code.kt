/*
 * Stateless mark wrapping content in code tags; every instance equals every other and shares one
 * hash code.
 */
package de.braretix.wikiservice.prosemirror.model.marks

class Code : Mark {
    override fun toDom(content: String, baseURL: String): String = "<code>$content</code>"

    override fun equals(other: Any?): Boolean = this === other || other is Code

    override fun hashCode(): Int = javaClass.hashCode()

    override fun toString(): String = "Code()"
}
