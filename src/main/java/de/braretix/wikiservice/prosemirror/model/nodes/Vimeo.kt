/*
 * Embeds a Vimeo video by id in an iframe that loads Vimeo's player, with the id HTML-escaped;
 * fromJSON takes the id attribute via getAttr.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

import de.braretix.wikiservice.prosemirror.getAttr
import org.springframework.web.util.HtmlUtils.htmlEscape

data class Vimeo(
    val id: String
) : Node {

    /**
     * The iframe spans full width, allows fullscreen and picture-in-picture, and sends only the
     * origin as referrer.
     */
    override fun toDom(baseURL: String) =
        "<iframe src=\"https://player.vimeo.com/video/" + htmlEscape(id, "UTF-8") +
            "\" title=\"Vimeo video player\" frameborder=\"0\" " +
            "allow=\"fullscreen; picture-in-picture\" allowfullscreen=\"\" width=\"100%\" " +
            "referrerpolicy=\"origin\"><script src=\"https://player.vimeo.com/api/player.js\"></script></iframe>"

    companion object {

        fun fromJSON(attrs: Map<String, Any?>): Vimeo = Vimeo(getAttr(attrs, "Vimeo", "id") as String)
    }
}
