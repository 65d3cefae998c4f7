/*
 * Typed UUID wrapper whose string form is the subclass's IdType name, a comma, then the UUID. The
 * String constructor parses that same form, so toString output can be read back in. Equality and
 * hashing use both UUID and type, so equal UUIDs of different id kinds stay distinct.
 */
package de.braretix.wikiservice.model

import java.io.Serializable
import java.util.Objects
import java.util.UUID

abstract class AbstractId : Serializable {
    var id: UUID

    constructor(id: UUID) {
        this.id = id
    }

    constructor(id: String) {
        this.id = parseUUID(id)
    }

    abstract fun type(): IdType

    private fun parseUUID(idString: String): UUID {
        val parts = idString.split(",").toTypedArray()
        // type() runs here during superclass construction, so overrides must not read subclass
        // state. For example, WIKI_ARTICLE,<uuid> passes for an ArticleId, while a wrong prefix or
        // an extra comma throws IllegalArgumentException.
        require(!(parts.size != 2 || parts[0] != type().name)) { "Invalid Id: $idString" }
        return UUID.fromString(parts[1])
    }

    override fun toString(): String = "${type()},$id"

    override fun equals(other: Any?): Boolean =
        when {
            this === other -> true
            other !is AbstractId -> false
            else -> id == other.id && type() == other.type()
        }

    override fun hashCode(): Int = Objects.hash(id, type())
}
