package de.braretix.wikiservice.prosemirror.model.nodes

import de.braretix.wikiservice.prosemirror.getAttr
import de.braretix.wikiservice.prosemirror.util.toInternalWikiHref

/**
 * An internal link.
 *
 * ```json
 * {
 *   "type": "InternalLink",
 *   "attrs": {"type": "CHAPTER", "title": "Some other Title", "id": "fjsdfasdfjasdf", "headingId": "jowie"}
 * }
 * ```
 */
data class InternalLink(val type: String, val title: String, val id: String, val headingId: String?, val headingTitle: String?) :
    Node {
    override fun toDom(baseURL: String): String {
        val headingIdAttr = when {
            headingId != null -> " internal-link-heading-id=\"$headingId\""
            else -> ""
        }
        val headingTitleAttr = when {
            headingTitle != null -> " internal-link-heading-title=\"$headingTitle\""
            else -> ""
        }
        val icon = toIcon()
        val heading = headingTitle ?: title
        return "<a "
            .plus("type=\"$type\" ")
            .plus("title=\"$title\" ")
            .plus("internal-link-id=\"$id\"")
            .plus(headingIdAttr)
            .plus(headingTitleAttr)
            .plus(" target=\"_self\" ")
            .plus("href=\"${toInternalWikiHref(type, id, headingId)}\" ")
            .plus("class=\"prosemirror__internal-link\"")
            .plus(">")
            .plus("<i class=\"${icon}\"></i>")
            .plus(heading)
            .plus("</a>")
    }

    private fun toIcon() = when (type) {
        "ARTICLE" -> "fa-light fa-file-alt"
        "WIKI" -> "fa-light fa-book-open"
        "CHAPTER" -> "fa-light fa-bookmark"
        else -> ""
    }

    companion object {
        fun fromJSON(
            attrs: Map<String, Any>
        ): InternalLink = InternalLink(
            getAttr(attrs, "InternalLink", "type") as String,
            getAttr(attrs, "InternalLink", "title") as String,
            getAttr(attrs, "InternalLink", "id") as String,
            attrs["headingId"] as String?,
            attrs["headingTitle"] as String?,
        )
    }
}
