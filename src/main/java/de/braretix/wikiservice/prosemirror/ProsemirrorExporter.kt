/*
 * Turns a ProseMirror-style JSON string into a tree of Node and Mark objects. A shared Jackson
 * mapper reads the text into nested maps, then jsonToNode dispatches on each map's "type",
 * converting its "content" children and "marks" recursively before building the node itself. The
 * Map helpers give empty defaults for missing attrs, marks and content. They throw
 * MissingValueException or MissingAttributeException when a required key is absent or a present
 * value has the wrong shape. Any unrecognised node or mark type raises UnknownNodeException.
 */
package de.braretix.wikiservice.prosemirror

import de.braretix.wikiservice.prosemirror.error.MissingAttributeException
import de.braretix.wikiservice.prosemirror.error.MissingValueException
import de.braretix.wikiservice.prosemirror.error.UnknownNodeException
import de.braretix.wikiservice.prosemirror.model.marks.BackgroundColor
import de.braretix.wikiservice.prosemirror.model.marks.Code
import de.braretix.wikiservice.prosemirror.model.marks.Em
import de.braretix.wikiservice.prosemirror.model.marks.Link
import de.braretix.wikiservice.prosemirror.model.marks.Mark
import de.braretix.wikiservice.prosemirror.model.marks.StrikeThrough
import de.braretix.wikiservice.prosemirror.model.marks.Strong
import de.braretix.wikiservice.prosemirror.model.marks.TextColor
import de.braretix.wikiservice.prosemirror.model.marks.Underline
import de.braretix.wikiservice.prosemirror.model.nodes.BlockQuote
import de.braretix.wikiservice.prosemirror.model.nodes.BulletList
import de.braretix.wikiservice.prosemirror.model.nodes.CodeBlock
import de.braretix.wikiservice.prosemirror.model.nodes.Doc
import de.braretix.wikiservice.prosemirror.model.nodes.DriveDocument
import de.braretix.wikiservice.prosemirror.model.nodes.HardBreak
import de.braretix.wikiservice.prosemirror.model.nodes.Heading
import de.braretix.wikiservice.prosemirror.model.nodes.HorizontalRule
import de.braretix.wikiservice.prosemirror.model.nodes.Image
import de.braretix.wikiservice.prosemirror.model.nodes.InfoBox
import de.braretix.wikiservice.prosemirror.model.nodes.InternalLink
import de.braretix.wikiservice.prosemirror.model.nodes.ListItem
import de.braretix.wikiservice.prosemirror.model.nodes.Node
import de.braretix.wikiservice.prosemirror.model.nodes.OrderedList
import de.braretix.wikiservice.prosemirror.model.nodes.Paragraph
import de.braretix.wikiservice.prosemirror.model.nodes.Person
import de.braretix.wikiservice.prosemirror.model.nodes.Table
import de.braretix.wikiservice.prosemirror.model.nodes.TableCell
import de.braretix.wikiservice.prosemirror.model.nodes.TableHeader
import de.braretix.wikiservice.prosemirror.model.nodes.TableRow
import de.braretix.wikiservice.prosemirror.model.nodes.Text
import de.braretix.wikiservice.prosemirror.model.nodes.Video
import de.braretix.wikiservice.prosemirror.model.nodes.Vimeo
import de.braretix.wikiservice.prosemirror.model.nodes.Youtube

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

/**
 * Created once at file load and shared by every call to convertJSONStringToPMNode.
 */
private val mapper = JsonMapper.builder().addModule(KotlinModule.Builder().build()).build()

fun convertJSONStringToPMNode(jsonString: String): Node {
    // The root of the JSON must be an object; its key and value types are not checked by this
    // cast.
    @Suppress("UNCHECKED_CAST")
    val json = mapper.readValue(jsonString, Map::class.java) as Map<String, Any>
    return jsonToNode(json)
}

/**
 * Reads every field for every type, so children and marks are converted even for nodes such as
 * image that ignore them, and any failing descendant aborts the whole conversion. Example:
 * {"type":"paragraph","content":[{"type":"text","text":"a"}]} yields Paragraph([Text("a", [])]).
 */
fun jsonToNode(json: Map<String, Any>): Node {
    // A missing or null type throws MissingValueException; a non-string type throws
    // ClassCastException.
    val type = json.getValue("type") as String
    val attrs = json.getMap("attrs")
    val marks = json.getList("marks").map { jsonToMark(it) }
    // A node without text gets the empty string.
    val text = json["text"] as String? ?: ""
    // Recursion depth matches the nesting depth of the JSON.
    val pmContent = json.getList("content").map(::jsonToNode)
    return when (type) {
        "table_row" -> TableRow(pmContent)
        "table_cell" -> TableCell(pmContent)
        "bullet_list" -> BulletList(pmContent)
        "list_item" -> ListItem(pmContent)
        "person" -> Person.fromJSON(attrs)
        "code_block" -> CodeBlock(pmContent)
        "internalLink" -> InternalLink.fromJSON(attrs)
        "hard_break" -> HardBreak()
        "doc" -> Doc(pmContent)
        "text" -> Text(text, marks)
        "image" -> Image.fromJSON(attrs)
        "table" -> Table(pmContent)
        "video" -> Video.fromJSON(attrs)
        "heading" -> Heading.fromJSON(attrs, pmContent)
        "document" -> DriveDocument.fromJSON(attrs)
        "horizontal_rule" -> HorizontalRule()
        "vimeoVideo" -> Vimeo.fromJSON(attrs)
        "table_header" -> TableHeader(pmContent)
        "blockquote" -> BlockQuote(pmContent)
        "ordered_list" -> OrderedList(pmContent)
        "youtubeVideo" -> Youtube.fromJSON(attrs)
        "infobox" -> InfoBox(pmContent)
        "paragraph" -> Paragraph(pmContent)
        else -> throw UnknownNodeException(type)
    }
}

/**
 * Unknown mark types also raise UnknownNodeException; colors fall back to UNDEFINED rather than
 * failing, while link requires href.
 */
fun jsonToMark(json: Map<String, Any>): Mark {
    val type = json.getValue("type") as String
    val attrs = json.getMap("attrs")
    return when (type) {
        "textColor" -> TextColor(TextColor.colorFromAttrs(attrs))
        "underline" -> Underline()
        "strikethrough" -> StrikeThrough()
        "strong" -> Strong()
        "em" -> Em()
        "code" -> Code()
        "link" -> Link.fromJSON(attrs)
        "backgroundColor" -> BackgroundColor(BackgroundColor.colorFromAttrs(attrs))
        else -> throw UnknownNodeException(type)
    }
}

/**
 * An absent or null key gives an empty map; a value that is not a map throws
 * MissingValueException. Entry types are not checked.
 */
fun Map<String, Any>.getMap(key: String): Map<String, Any> {
    val value = this[key] ?: return emptyMap()
    if (value !is Map<*, *>) {
        throw MissingValueException(key, this)
    }
    @Suppress("UNCHECKED_CAST")
    return value as Map<String, Any>
}

/**
 * Same rule as getMap for lists: absent gives empty, a non-list throws; list elements are not
 * checked here.
 */
fun Map<String, Any>.getList(key: String): List<Map<String, Any>> {
    val content = this[key] ?: return emptyList()
    if (content !is List<*>) {
        throw MissingValueException(key, this)
    }
    @Suppress("UNCHECKED_CAST")
    return content as List<Map<String, Any>>
}

/**
 * A null value counts as missing; the exception carries the key and the whole map.
 */
fun Map<String, Any>.getValue(key: String): Any =
        this[key] ?: throw MissingValueException(key, this)

/**
 * nodeName only labels the error; a null attribute counts as missing.
 */
fun Map<String, Any>.getAttr(nodeName: String, attr: String): Any =
        this[attr] ?: throw MissingAttributeException(nodeName, attr, this)

/**
 * The same lookup for call sites that pass the attributes as first argument; its own JVM name avoids a clash with
 * the extension above.
 */
@JvmName("getAttrOf")
fun getAttr(attrs: Map<String, Any?>, nodeName: String, attr: String): Any =
        attrs[attr] ?: throw MissingAttributeException(nodeName, attr, attrs)
