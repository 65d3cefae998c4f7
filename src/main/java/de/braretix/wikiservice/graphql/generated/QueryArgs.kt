/*
 * Turns the raw argument map of each GraphQL query into a typed value: every class has a secondary
 * constructor that reads its fields by argument name and casts them. Required ids are cast to
 * non-null types, so a missing or mistyped id throws at construction, while absent paging values
 * stay null.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.WikiId

data class QueryWikiArgs(val id: WikiId) {
    /**
     * A map without "id", or with an id of another type, throws here rather than giving a null id.
     */
    constructor(args: Map<String, Any>) : this(id = args["id"] as WikiId)
}

/**
 * Paging values stay null when absent; defaults and caps are up to the service.
 */
data class QueryWikisArgs(val onlySubscribedWikis: Boolean = false, val page: Int? = null, val size: Int? = null) {
    /**
     * An absent onlySubscribedWikis becomes false; a page or size of any type other than Int
     * throws.
     */
    constructor(args: Map<String, Any>) : this(
        onlySubscribedWikis = args["onlySubscribedWikis"] as Boolean? ?: false,
        page = args["page"] as Int?,
        size = args["size"] as Int?,
    )
}

data class QueryTableOfContentsArgs(val id: WikiId) {
    constructor(args: Map<String, Any>) : this(id = args["id"] as WikiId)
}

data class QueryArticleVersionArgs(val id: ArticleVersionId) {
    constructor(args: Map<String, Any>) : this(id = args["id"] as ArticleVersionId)
}

data class QuerySubscribedArticlesArgs(val page: Int? = null, val size: Int? = null) {
    constructor(args: Map<String, Any>) : this(page = args["page"] as Int?, size = args["size"] as Int?)
}

data class QueryChapterArgs(val id: ChapterId) {
    constructor(args: Map<String, Any>) : this(id = args["id"] as ChapterId)
}

data class QuerySubscribedChaptersArgs(val page: Int? = null, val size: Int? = null) {
    constructor(args: Map<String, Any>) : this(page = args["page"] as Int?, size = args["size"] as Int?)
}
