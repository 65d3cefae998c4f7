package de.braretix.wikiservice.prosemirror.model.nodes

import de.braretix.wikiservice.prosemirror.getAttr
import de.braretix.wikiservice.prosemirror.util.urlPrefix

data class DriveDocument(
    val title: String,
    val driveDocId: String,
    val type: String,
    val fileType: String,
) : Node {
    override fun toDom(baseURL: String) =
        "<a " +
            "drive-doc-id=\"${escapeHtml(driveDocId)}\" " +
            "file-type=\"${escapeHtml(fileType)}\" " +
            "type=\"${escapeHtml(type)}\" " +
            "title=\"${escapeHtml(title)}\" " +
            "class=\"prosemirror__internal-link\" " +
            "href=\"${escapeHtml(toDriveLink(baseURL))}\">" +
            "<i class=\"fa-light fa-folder\"></i>${escapeHtml(title)}</a>"

    /**
     * The ampersand is replaced first, so the entities added by the later replacements are not
     * escaped a second time.
     */
    private fun escapeHtml(value: String): String =
        value.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")

    fun toDriveLink(baseURL: String): String {
        // Uses the second comma-separated part, so "a,b" yields b; a value without a comma throws
        // IndexOutOfBoundsException.
        val uuid = driveDocId.split(",")[1]
        return if (type == LinkType.SHARE.toString() || type == LinkType.FOLDER.toString()) {
            "${urlPrefix(baseURL)}/drive/folder/$uuid"
        } else {
            "${urlPrefix(baseURL)}/drive?previewDocumentId=$uuid"
        }
    }

    companion object {
        fun fromJSON(attrs: Map<String, Any>): DriveDocument {
            val title = getAttr(attrs, "Document", "title") as String
            val driveDocId = getAttr(attrs, "Document", "driveDocId") as String
            val type = getAttr(attrs, "Document", "type") as String
            // Share and folder links have no file type, so the fileType attribute is not read and
            // the value stays empty.
            val fileType = if (type == LinkType.SHARE.toString() || type == LinkType.FOLDER.toString()) {
                ""
            } else {
                getAttr(attrs, "Document", "fileType") as String
            }
            return DriveDocument(title, driveDocId, type, fileType)
        }

        enum class LinkType {
            SHARE, FOLDER, DOCUMENT
        }
    }
}
