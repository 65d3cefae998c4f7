/*
 * Stateless mark wrapping content in em tags; every instance equals every other and shares one
 * hash code.
 */
package de.braretix.wikiservice.prosemirror.model.marks

class Em : Mark {
    override fun toDom(content: String, baseURL: String): String = "<em>$content</em>"

    override fun equals(other: Any?): Boolean = this === other || other is Em

    override fun hashCode(): Int = javaClass.hashCode()

    override fun toString(): String = "Em()"
}
