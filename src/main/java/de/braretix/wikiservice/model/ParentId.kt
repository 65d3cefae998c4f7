/*
 * Contract for ids that can own children, with a deserializer choosing the concrete class from the
 * string's prefix.
 */
package de.braretix.wikiservice.model

import java.util.UUID

interface ParentId {
    fun type(): IdType
    val id: UUID

    companion object {
        /**
         * A value starting with WIKI_CHAPTER becomes a ChapterId and one starting with WIKI_WIKI a
         * WikiId; any other prefix throws IllegalArgumentException.
         */
        fun deserialize(value: String): ParentId = when {
          value.startsWith("WIKI_CHAPTER") -> ChapterId(value)
          value.startsWith("WIKI_WIKI") -> WikiId(value)
          else -> throw IllegalArgumentException("Could not deserialize $value to a ParentId")
        }
    }
}
