/*
 * Renders a person node as an empty div with an escaped id attribute, adding an escaped
 * description attribute only when one is present.
 */
package de.braretix.wikiservice.prosemirror.model.nodes

import de.braretix.wikiservice.prosemirror.getAttr
import org.springframework.web.util.HtmlUtils.htmlEscape

data class Person(
    val id: String,
    val description: String?
) : Node {

    override fun toDom(baseURL: String): String {
        return "<div id=\"${htmlEscape(id, "UTF-8")}\"" + (description?.let { " description=\"${htmlEscape(it, "UTF-8")}\"" } ?: "") + "></div>"
    }

    companion object {

        fun fromJSON(attrs: Map<String, Any?>): Person = Person(getAttr(attrs, "Person", "id") as String, attrs["description"] as String?)
    }
}
