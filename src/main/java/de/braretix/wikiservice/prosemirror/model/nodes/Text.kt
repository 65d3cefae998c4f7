package de.braretix.wikiservice.prosemirror.model.nodes

import de.braretix.wikiservice.prosemirror.model.marks.Mark
import org.springframework.web.util.HtmlUtils.htmlEscape

data class Text(private val text: String, private val marks: List<Mark>? = emptyList()) : Node {

    override fun toDom(baseURL: String): String {
        return if (!marks.isNullOrEmpty()) {
            var text = htmlEscape(text, "UTF-8")
            // Each mark gets the previous result, so with marks [A, B], B handles the escaped text
            // first and A handles B's output.
            for (mark in marks.reversed()) {
                text = mark.toDom(text, baseURL)
            }
            text
        } else {
            htmlEscape(text, "UTF-8")
        }
    }
}
