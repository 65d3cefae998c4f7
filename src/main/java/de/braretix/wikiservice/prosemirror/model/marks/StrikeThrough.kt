/*
 * Stateless mark wrapping content in s tags; every instance equals every other and shares one hash
 * code.
 */
package de.braretix.wikiservice.prosemirror.model.marks

class StrikeThrough : Mark {
    override fun toDom(content: String, baseURL: String): String = "<s>$content</s>"

    override fun equals(other: Any?): Boolean = this === other || other is StrikeThrough

    override fun hashCode(): Int = javaClass.hashCode()

    override fun toString(): String = "StrikeThrough()"
}
