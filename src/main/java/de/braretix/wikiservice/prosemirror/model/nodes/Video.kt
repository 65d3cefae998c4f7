/*
 * Renders a video tag whose source is the drive preview endpoint under baseURL; fromJSON reads the
 * drive-id attribute.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

import de.braretix.wikiservice.prosemirror.getAttr
import org.springframework.web.util.HtmlUtils.htmlEscape

data class Video(
    val driveId: String
) : Node {

    override fun toDom(baseURL: String): String {
        // baseURL goes in unescaped, e.g. baseURL "/wiki" and id "42" give
        // "/wiki/drive/api/previews/image/42?vph=t".
        return "<video src=\"${baseURL}/drive/api/previews/image/${htmlEscape(driveId, "UTF-8")}?vph=t\"></video>"
    }

    companion object {

        fun fromJSON(attrs: Map<String, Any?>): Video = Video(getAttr(attrs, "Video", "drive-id") as String)
    }
}
