/*
 * Holds the fields needed to create an article, and its secondary constructor builds one from a
 * raw argument map.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.ParentId

data class CreateArticleInput(
    val content: String,
    val draft: Boolean,
    val parentId: ParentId,
    val textContent: String,
    val title: String
) {
    /**
     * Each key must be present with exactly the cast type, or the cast throws.
     */
    constructor(args: Map<String, Any>) : this(
        content = args["content"] as String,
        draft = args["draft"] as Boolean,
        parentId = args["parentId"] as ParentId,
        textContent = args["textContent"] as String,
        title = args["title"] as String
    )
}
