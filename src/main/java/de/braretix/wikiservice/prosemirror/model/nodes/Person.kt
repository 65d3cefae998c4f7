package de.braretix.wikiservice.prosemirror.model.nodes

import de.braretix.wikiservice.prosemirror.getAttr

data class Person(
    val id: String,
    val description: String?
) : Node {

    override fun toDom(baseURL: String): String {
        return "<div id=\"$id\"" + (description?.let { " description=\"$it\"" } ?: "") + "></div>"
    }

    companion object {

        fun fromJSON(attrs: Map<String, Any?>): Person = Person(getAttr(attrs, "Person", "id") as String, attrs["description"] as String?)
    }
}
