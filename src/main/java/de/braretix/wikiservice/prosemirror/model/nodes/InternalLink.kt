package de.braretix.wikiservice.prosemirror.model.nodes

import de.braretix.wikiservice.prosemirror.getAttr
import de.braretix.wikiservice.prosemirror.util.toInternalWikiHref
import org.springframework.web.util.HtmlUtils.htmlEscape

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
        // The heading attributes appear only when they are set, so a link without a heading
        // carries neither of them.
        val headingIdAttr = when {
            headingId != null -> " internal-link-heading-id=\"${htmlEscape(headingId, "UTF-8")}\""
            else -> ""
        }
        val headingTitleAttr = when {
            headingTitle != null -> " internal-link-heading-title=\"${htmlEscape(headingTitle, "UTF-8")}\""
            else -> ""
        }
        val icon = toIcon()
        // The visible text is the heading title when there is one, else the page title: title
        // Setup with heading title Install shows Install.
        val heading = htmlEscape(headingTitle ?: title, "UTF-8")
        return "<a "
            .plus("type=\"${htmlEscape(type, "UTF-8")}\" ")
            .plus("title=\"${htmlEscape(title, "UTF-8")}\" ")
            .plus("internal-link-id=\"${htmlEscape(id, "UTF-8")}\"")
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

    /**
     * Maps the three known types to icon classes. Any other type gets an empty class, and the i
     * element is still written.
     */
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
