/*
 * Renders an anchor opening in a new tab from a required href and optional title.
 */
package de.braretix.wikiservice.prosemirror.model.marks

import de.braretix.wikiservice.prosemirror.getAttr
import de.braretix.wikiservice.prosemirror.util.addDefaultProtocol

data class Link(val href: String, val title: String? = null) : Mark {
    override fun toDom(content: String, baseURL: String): String {
        // Hrefs starting with / get baseURL prepended before addDefaultProtocol; the title falls
        // back to the raw href.
        val url = addDefaultProtocol(if (href.startsWith("/")) baseURL + href else href)
        val title = title ?: href
        return "<a href=\"${escapeAttribute(url)}\" title=\"${escapeAttribute(title)}\" target=\"_blank\" rel=\"noopener noreferrer\">$content</a>"
    }

    /**
     * Replaces & first so entities produced by later replacements are not escaped again.
     */
    private fun escapeAttribute(value: String): String =
            value.replace("&", "&amp;")
                    .replace("\"", "&quot;")
                    .replace("'", "&#39;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")

    companion object {
        fun fromJSON(attrs: Map<String, Any>): Link =
                Link(
                        href = attrs.getAttr("Link", "href") as String,
                        title = attrs["title"] as String?)
    }
}
