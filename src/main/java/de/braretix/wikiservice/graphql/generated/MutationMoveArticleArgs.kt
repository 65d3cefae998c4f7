/*
 * Carries the article id and the target parent for a move, read from an argument map by unchecked
 * casts.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ParentId

data class MutationMoveArticleArgs(
    val id: ArticleId,
    val toParent: ParentId
) {
    constructor(args: Map<String, Any>) : this(
        id = args["id"] as ArticleId,
        toParent = args["toParent"] as ParentId
    )
}
