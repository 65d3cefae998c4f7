package de.braretix.wikiservice.prosemirror.model.nodes

import de.braretix.wikiservice.prosemirror.model.marks.Mark

data class Text(private val text: String, private val marks: List<Mark>? = emptyList()) : Node {

    override fun toDom(baseURL: String): String {
        return if (!marks.isNullOrEmpty()) {
            var text = text
            for (mark in marks.reversed()) {
                text = mark.toDom(text, baseURL)
            }
            text
        } else {
            text
        }
    }
}
