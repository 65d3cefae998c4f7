package de.braretix.wikiservice.prosemirror.model.nodes

import de.braretix.wikiservice.prosemirror.getAttr
import de.braretix.wikiservice.prosemirror.util.addDefaultProtocol
import de.braretix.wikiservice.prosemirror.util.toInternalWikiHref
import de.braretix.wikiservice.prosemirror.util.urlPrefix
import org.springframework.web.util.HtmlUtils.htmlEscape

/**
 * An image.
 *
 * ```json
 * {
 *   "type": "Image",
 *   "attrs": {
 *     "drive-id": "asdfjkhasdbfkjasd",
 *     "text": "This text will be shown below the image.",
 *     "link": {
 *       "href": "https://google.com"
 *     }
 *   }
 * }
 * ```
 */
data class Image(
    val driveId: String,
    val text: String = "",
    val alt: String = "",
    val internal: Boolean = true,
    val link: String? = null
) :
    Node {
    override fun toDom(baseURL: String): String {
        val linkAttribute: String = when {
            // An internal link gets urlPrefix(baseURL) in front of the stored href, and an
            // external one is used as stored. With no link, the attribute is left out.
            link != null -> " data-link=\"${htmlEscape(if (internal) urlPrefix(baseURL) + link else link, "UTF-8")}\""
            else -> ""
        }
        // Each value is HTML-escaped before it goes into its quoted attribute, so quotes in a
        // caption or id cannot end the attribute early.
        return "<img " +
                "src=\"${baseURL}/drive/api/previews/image/${htmlEscape(driveId, "UTF-8")}?vph=t\"" +
                linkAttribute +
                " data-text=\"${htmlEscape(text, "UTF-8")}\" " +
                "alt=\"${htmlEscape(alt, "UTF-8")}\"" +
                ">"
    }


    companion object {
        @Suppress("UNCHECKED_CAST")
        fun fromJSON(
            attrs: Map<String, Any>
        ): Image {
            val driveId = getAttr(attrs, "Image", "drive-id") as String
            val text = (attrs["text"] as String?) ?: ""
            val alt = (attrs["alt"] as String?) ?: ""
            val attrLink = attrs["link"] as Map<String, Any>?
            var internal = false
            // A link counts as internal only when its map has a type. With no link map, internal
            // stays false and the link becomes a preview query: drive id abc gives
            // ?previewDocumentId=abc.
            val link = when {
                attrLink != null -> {
                    val type = attrLink["type"] as String?
                    internal = type != null
                    val headingId = attrLink["headingId"] as String?
                    when (type) {
                        null -> addDefaultProtocol(
                            getAttr(attrLink, "Image.Link", "href") as String
                        )
                        else ->
                            toInternalWikiHref(
                                type,
                                getAttr(attrLink, "Image.Link", "id") as String,
                                headingId
                            )

                    }
                }

                else -> "?previewDocumentId=$driveId"
            }
            return Image(driveId, text, alt, internal, link)
        }
    }

}
