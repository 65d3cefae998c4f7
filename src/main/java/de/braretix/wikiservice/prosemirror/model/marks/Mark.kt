/*
 * Marks wrap already rendered content in HTML; baseURL lets links resolve root-relative hrefs.
 */
package de.braretix.wikiservice.prosemirror.model.marks

interface Mark {
    fun toDom(content: String, baseURL: String): String
}
