/*
 * Converts raw UUIDs or type-prefixed id strings into the typed wiki id classes, and converts
 * those ids to and from the search library's SearchableId. Parent conversions accept only wiki and
 * chapter types, while item conversions also accept articles. Any other type or prefix throws an
 * exception instead of returning a fallback id.
 */
package de.braretix.wikiservice.util

import de.braretix.search.shared.model.SearchableId
import de.braretix.wikiservice.model.AbstractId
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId
import java.util.UUID

fun parentIdOf(id: UUID, idType: IdType): ParentId {
    return when (idType) {
        IdType.WIKI_CHAPTER -> ChapterId(id)
        IdType.WIKI_WIKI -> WikiId(id)
        else -> throw IllegalArgumentException("$idType is not a parent type")
    }
}

/**
 * The type is chosen by the string's prefix, so "WIKI_CHAPTER..." yields a ChapterId, and an
 * article string is rejected here but accepted by itemIdOf.
 */
fun parentIdOf(idString: String): ParentId {
    return when {
        idString.startsWith("WIKI_WIKI") -> WikiId(idString)
        idString.startsWith("WIKI_CHAPTER") -> ChapterId(idString)
        else -> throw IllegalArgumentException("Unknown parent type $idString")
    }
}

fun itemIdOf(id: UUID, idType: IdType): ItemId {
    return when (idType) {
        IdType.WIKI_CHAPTER -> ChapterId(id)
        IdType.WIKI_WIKI -> WikiId(id)
        IdType.WIKI_ARTICLE -> ArticleId(id)
        else -> throw IllegalArgumentException("$idType is not an item type")
    }
}

fun itemIdOf(idString: String): ItemId {
    return when {
        idString.startsWith("WIKI_WIKI") -> WikiId(idString)
        idString.startsWith("WIKI_CHAPTER") -> ChapterId(idString)
        idString.startsWith("WIKI_ARTICLE") -> ArticleId(idString)
        else -> throw IllegalArgumentException("Unknown item type $idString")
    }
}

/**
 * Needs exactly one comma, and only the part after it is read: "x,42" gives 42, while "42",
 * "a,b,c" and "x,abc" all give null.
 */
fun parseLongId(longId: String): Long? {
    val (_, number) = longId.split(",").takeIf { it.size == 2 } ?: return null
    return try {
        number.toLong()
    } catch (ex: NumberFormatException) {
        null
    }
}

/**
 * Writes the id's string form plus its type's enum name; toAbstractId maps that name back to the
 * matching class.
 */
fun AbstractId.toSearchableId(): SearchableId {
    return SearchableId(id.toString(), type().name)
}

/**
 * Only wiki, chapter and article names are recognised; any other type string fails with
 * IllegalStateException.
 */
fun SearchableId.toAbstractId(): AbstractId {
    return when (type) {
        IdType.WIKI_WIKI.name -> WikiId(toCanonicalId())
        IdType.WIKI_CHAPTER.name -> ChapterId(toCanonicalId())
        IdType.WIKI_ARTICLE.name -> ArticleId(toCanonicalId())
        else -> error("Unsupported abstract id $type")
    }
}
