/*
 * Carries the id of an article to fetch and a draft preference.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.ArticleId

data class QueryArticleArgs(
    val id: ArticleId,
    val preferDraft: Boolean = false
) {
    constructor(args: Map<String, Any>) : this(
        id = args["id"] as ArticleId,
        preferDraft = args["preferDraft"] as Boolean? ?: false
    )
}
