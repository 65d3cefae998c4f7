/*
 * Typed argument holders for the GraphQL mutations, each with a secondary constructor that reads
 * the raw argument map by key. Ids are cast directly, so they must already arrive as typed ids.
 * Nested inputs are cast to maps and passed to their input classes, or to chapterDto for chapters.
 * A missing key or a mismatched type throws as soon as the args object is built.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.application.model.CreateOrUpdateChapterDto
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId

/**
 * The nested wiki map goes to CreateWikiInput, which reads its own fields.
 */
data class MutationCreateWikiArgs(val wiki: CreateWikiInput) {
    @Suppress("UNCHECKED_CAST")
    constructor(args: Map<String, Any>) : this(wiki = CreateWikiInput(args["wiki"] as Map<String, Any>))
}

/**
 * The id comes from the top level of the arguments, and the changes come from the nested wiki map.
 */
data class MutationUpdateWikiArgs(val id: WikiId, val wiki: UpdateWikiInput) {
    @Suppress("UNCHECKED_CAST")
    constructor(args: Map<String, Any>) : this(
        id = args["id"] as WikiId,
        wiki = UpdateWikiInput(args["wiki"] as Map<String, Any>),
    )
}

data class MutationDeleteWikiArgs(val id: WikiId) {
    constructor(args: Map<String, Any>) : this(id = args["id"] as WikiId)
}

data class MutationCreateArticleArgs(val article: CreateArticleInput) {
    @Suppress("UNCHECKED_CAST")
    constructor(args: Map<String, Any>) : this(article = CreateArticleInput(args["article"] as Map<String, Any>))
}

data class MutationUpdateArticleArgs(val id: ArticleId, val article: UpdateArticleInput) {
    @Suppress("UNCHECKED_CAST")
    constructor(args: Map<String, Any>) : this(
        id = args["id"] as ArticleId,
        article = UpdateArticleInput(args["article"] as Map<String, Any>),
    )
}

data class MutationDeleteArticleArgs(val id: ArticleId) {
    constructor(args: Map<String, Any>) : this(id = args["id"] as ArticleId)
}

data class MutationUpdateArticleEditingTokenArgs(val id: ArticleId) {
    constructor(args: Map<String, Any>) : this(id = args["id"] as ArticleId)
}

data class MutationDeleteArticleEditingTokenArgs(val id: ArticleId) {
    constructor(args: Map<String, Any>) : this(id = args["id"] as ArticleId)
}

/**
 * The nested map is parsed by UpdateTableOfContentsInput, which also converts its items list.
 */
data class MutationUpdateTableOfContentsArgs(val tableOfContents: UpdateTableOfContentsInput) {
    @Suppress("UNCHECKED_CAST")
    constructor(args: Map<String, Any>) : this(
        tableOfContents = UpdateTableOfContentsInput(args["tableOfContents"] as Map<String, Any>),
    )
}

/**
 * The chapter input is built straight into the application DTO, which create and update take.
 */
private fun chapterDto(m: Map<String, Any>) =
    CreateOrUpdateChapterDto(title = m["title"] as String, parentId = m["parentId"] as ParentId)

/**
 * chapterDto needs both title and parentId in the nested map; if either is absent, the cast
 * throws.
 */
data class MutationCreateChapterArgs(val chapter: CreateOrUpdateChapterDto) {
    @Suppress("UNCHECKED_CAST")
    constructor(args: Map<String, Any>) : this(chapter = chapterDto(args["chapter"] as Map<String, Any>))
}

data class MutationUpdateChapterArgs(val id: ChapterId, val chapter: CreateOrUpdateChapterDto) {
    @Suppress("UNCHECKED_CAST")
    constructor(args: Map<String, Any>) : this(
        id = args["id"] as ChapterId,
        chapter = chapterDto(args["chapter"] as Map<String, Any>),
    )
}

data class MutationDeleteChapterArgs(val id: ChapterId) {
    constructor(args: Map<String, Any>) : this(id = args["id"] as ChapterId)
}

/**
 * isSubscribed must be present as a Boolean; a missing flag throws instead of defaulting to false.
 */
data class MutationSetSubscriptionArgs(val itemId: ItemId, val isSubscribed: Boolean) {
    constructor(args: Map<String, Any>) : this(
        itemId = args["itemId"] as ItemId,
        isSubscribed = args["isSubscribed"] as Boolean,
    )
}

/**
 * All three settings are required, so these args cannot express a partial change.
 */
data class MutationSetWikiOverviewArgs(
    val sort: WikiOverviewSort,
    val direction: WikiOverviewDirection,
    val display: WikiOverviewDisplay,
) {
    constructor(args: Map<String, Any>) : this(
        sort = args["sort"] as WikiOverviewSort,
        direction = args["direction"] as WikiOverviewDirection,
        display = args["display"] as WikiOverviewDisplay,
    )
}
