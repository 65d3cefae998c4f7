/*
 * Embeds a YouTube video by id in an iframe on the youtube-nocookie embed host, with the id
 * HTML-escaped; fromJSON takes the id attribute via getAttr.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

import de.braretix.wikiservice.prosemirror.getAttr
import org.springframework.web.util.HtmlUtils.htmlEscape

data class Youtube(
    val id: String
) : Node {

    /**
     * The iframe spans full width and sends its referrer under the strict-origin-when-cross-origin
     * policy.
     */
    override fun toDom(baseURL: String) =
        "<iframe src=\"https://www.youtube-nocookie.com/embed/" + htmlEscape(id, "UTF-8") +
            "\" title=\"YouTube video player\" frameborder=\"0\" " +
            "allow=\"clipboard-write; encrypted-media; picture-in-picture\" allowfullscreen=\"\" width=\"100%\" " +
            "referrerpolicy=\"strict-origin-when-cross-origin\"></iframe>"

    companion object {

        fun fromJSON(attrs: Map<String, Any?>): Youtube = Youtube(getAttr(attrs, "Youtube", "id") as String)
    }
}
