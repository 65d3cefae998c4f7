package de.braretix.wikiservice.prosemirror

import de.braretix.wikiservice.business.exceptions.DuplicateArticleHeadingIdException
import de.braretix.wikiservice.business.exceptions.MissingArticleHeadingIdException
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule
import java.util.UUID

private val mapper = JsonMapper.builder()
    .addModule(
        KotlinModule.Builder().build()
    ).build()

/**
 * Verifies that all headings in the given content have unique ids. If a heading fails this verification, i.e.
 * the id field is missing or there is a duplicate heading id, a MissingArticleHeadingIdException or a
 * DuplicateArticleHeadingIdException is thrown.
 * @param articleContent The ProseMirror JSON content of an article that is supposed to be persisted.
 */
@Throws(MissingArticleHeadingIdException::class)
fun verifyAllHeadingsHaveUniqueIds(articleContent: String) {
    // A heading without an "attrs" object fails the cast below instead of raising
    // MissingArticleHeadingIdException.
    val json = mapper.readValue(articleContent, Map::class.java) as MutableMap<String, Any>

    val headingIds = mutableListOf<Any>()
    forEachHeading(json) { heading ->
        val attrs = (heading["attrs"]) as MutableMap<String, Any>

        // heading must have an id
        if (attrs["id"] == null) {
            throw MissingArticleHeadingIdException()
        }

        // heading id must be unique
        if (headingIds.contains(attrs["id"].toString())) {
            throw DuplicateArticleHeadingIdException()
        }

        // Ids are stored and compared as strings, so a number 5 and a later 5 or "5" count as
        // duplicates.
        headingIds.add(attrs["id"].toString())
    }
}

/**
 * Adds ids to all headings in the given content that do not have an id already. Headings that already have an id are
 * not modified.
 * @param articleContent The ProseMirror JSON content of an article that is supposed to be persisted.
 * @return The resulting JSON, which is the same as the passed content, except that ids have been added to all headings.
 */
fun addIdsToHeadings(articleContent: String): String {
    val json = mapper.readValue(articleContent, Map::class.java) as MutableMap<String, Any>
    forEachHeading(json) { heading ->
        val attrs = (heading["attrs"]) as MutableMap<String, Any>
        if (attrs["id"] == null) {
            // Only missing ids are filled in, so existing ids remain stable across saves.
            attrs["id"] = UUID.randomUUID().toString()
        }
    }
    // The whole document is written back, including the ids just added.
    return mapper.writeValueAsString(json)
}

/**
 * Finds all headings in the given content and returns their ids, contents as text and positions. Headings with
 * blank text are skipped.
 * @param articleContent The ProseMirror JSON content of an article from which headings should be extracted.
 * @return A List with one ArticleHeadingInfo for each non-blank heading found in the given article,
 * containing the id of the heading, its text and its index.
 */
fun getHeadings(articleContent: String): List<ArticleHeadingInfo> {
    val json = mapper.readValue(articleContent, Map::class.java) as MutableMap<String, Any>
    val headings = mutableListOf<ArticleHeadingInfo>()
    // Counts only the headings that are kept, so indexes stay 0, 1, 2 with no gaps from skipped
    // blank headings.
    var i = 0
    forEachHeading(json) { heading ->
        val attrs = (heading["attrs"]) as MutableMap<String, Any>
        // Every heading, even one with blank text, must carry a UUID-formatted id here; run
        // addIdsToHeadings first or this throws.
        val id = UUID.fromString(attrs["id"].toString())

        // heading text must not be empty
        if (heading["content"] != null) {
            val content = heading["content"] as kotlin.collections.ArrayList<Any>
            // Non-text children such as hard breaks contribute nothing, so "a", break, "b" gives
            // "ab". reduce throws on an empty content list.
            val text = content.map {
                if (it is LinkedHashMap<*, *> && it["type"] == "text") {
                    it["text"].toString()
                } else {
                    ""
                }
            }.reduce { acc, s -> acc + s }

            if (text.isNotBlank()) {
                // heading text is truncated to 1000 characters
                val truncatedText = if (text.length > 1000) text.substring(0, 1000) else text
                headings.add(ArticleHeadingInfo(id, truncatedText, i))
                i++
            }
        }
    }
    return headings
}

fun forEachImage(json: MutableMap<String, Any>, fn: (MutableMap<String, Any>) -> Unit) {
    forEachElement(json, fn, ::isImageNode)
}

private fun isImageNode(json: Map<String, Any?>): Boolean {
    return json["type"] == "image"
}

fun forEachTextNodeWithLinkMark(json: MutableMap<String, Any>, fn: (MutableMap<String, Any>) -> Unit) {
    forEachElement(json, fn, ::isTextNodeWithLinkMark)
}

private fun isTextNodeWithLinkMark(json: Map<String, Any?>): Boolean {
    return if (json["type"] == "text") {
        // A text node with no marks or a non-list marks value counts as having no link.
        val marks = json["marks"] as? List<Map<String, Any>>
        marks?.any { mark ->
            mark["type"] == "link"
        } ?: false
    } else {
        false
    }
}

fun forEachHeading(json: MutableMap<String, Any>, fn: (MutableMap<String, Any>) -> Unit) {
    forEachElement(json, fn, ::isHeadingTag)
}

private fun isHeadingTag(json: Map<String, Any?>): Boolean {
    return json["type"] == "heading"
}

private fun isMediaTag(json: Map<String, Any?>): Boolean {
    return json["type"] == "image" || json["type"] == "video"
}

fun driveMediaIdsFromPMContent(input: String): Set<String> {
    val json = mapper.readValue(input, Map::class.java) as MutableMap<String, Any>
    val ids = mutableSetOf<String>()
    forEachMedia(json, {
        val attrs = it["attrs"] as Map<String, Any>
        // Every image or video node must have a string "drive-id"; a missing one fails the cast.
        // Duplicates collapse into the set.
        ids.add(attrs["drive-id"] as String)
    })
    return ids.toSet()
}

private fun forEachMedia(json: MutableMap<String, Any>, fn: (Map<String, Any>) -> Unit) {
    forEachElement(json, fn, ::isMediaTag)
}

/**
 * Walks the tree depth-first in document order from the root map: a matching node is passed to fn
 * and its children are not searched, so a match nested inside another match is never visited.
 * Only values that are ArrayList are followed; every element of such a list must be a map or the
 * cast fails.
 */
private fun forEachElement(json: MutableMap<String, Any>, fn: (MutableMap<String, Any>) -> Unit, predicate: (MutableMap<String, Any>) -> Boolean) {
    // An empty document has no nodes, so fn is never called.
    if (json.isEmpty()) {
        return
    }
    // the list with elements to check, initially contains the json object that was passed in
    val elementsToCheck = mutableListOf<MutableMap<String, Any>>(json)
    while (elementsToCheck.isNotEmpty()) {
        // Removing from the front and putting the children in front keeps document order, which
        // getHeadings relies on for its indexes.
        val el = elementsToCheck.removeAt(0)
        if (predicate(el)) {
            fn(el)
        } else {
            // add all elements of array values to the list of elements to check
            var position = 0
            el.entries.forEach { entry ->
                val value = entry.value
                if (value is kotlin.collections.ArrayList<*>) {
                    value.forEach {
                        // noinspection UNCHECKED_CAST
                        elementsToCheck.add(position++, it as MutableMap<String, Any>)
                    }
                }
            }
        }
    }
}
