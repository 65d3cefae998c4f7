/*
 * Stateless mark wrapping content in strong tags; every instance equals every other and shares one
 * hash code.
 */
package de.braretix.wikiservice.prosemirror.model.marks

class Strong : Mark {
    override fun toDom(content: String, baseURL: String): String = "<strong>$content</strong>"

    override fun equals(other: Any?): Boolean = this === other || other is Strong

    override fun hashCode(): Int = javaClass.hashCode()

    override fun toString(): String = "Strong()"
}
