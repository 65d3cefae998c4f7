/*
 * Holds an article's new title, content, text content and draft flag, and the map constructor
 * requires all four keys.
 */
package de.braretix.wikiservice.graphql.generated

data class UpdateArticleInput(
    val content: String,
    val draft: Boolean,
    val textContent: String,
    val title: String
) {
    constructor(args: Map<String, Any>) : this(
        content = args["content"] as String,
        draft = args["draft"] as Boolean,
        textContent = args["textContent"] as String,
        title = args["title"] as String
    )
}
