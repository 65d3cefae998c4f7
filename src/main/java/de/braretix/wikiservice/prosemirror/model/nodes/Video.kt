package de.braretix.wikiservice.prosemirror.model.nodes

import de.braretix.wikiservice.prosemirror.getAttr

data class Video(
    val driveId: String
) : Node {

    override fun toDom(baseURL: String): String {
        return "<video src=\"/drive/api/previews/image/${driveId}?vph=t\"></video>"
    }

    companion object {

        fun fromJSON(attrs: Map<String, Any?>): Video = Video(getAttr(attrs, "Video", "drive-id") as String)
    }
}
