/*
 * Reads and changes a user's subscription state on wikis, chapters and articles, and builds a
 * paged list of previews for the items the user subscribes to. Each single-item operation first
 * resolves the item's owning wiki and runs a read check on it before calling SubscriptionService.
 * Listing takes a page of subscriptions and loads all referenced items in bulk. It keeps only
 * those in readable wikis of the caller's tenant, translates them and their ancestors, and returns
 * previews in the page's order. Translation metadata is attached only when a language is
 * requested.
 */
package de.braretix.wikiservice.application

import de.braretix.wikiservice.application.model.AncestorDto
import de.braretix.wikiservice.application.model.ArticlePreviewDto
import de.braretix.wikiservice.application.model.ChapterPreviewDto
import de.braretix.wikiservice.application.model.PreviewDto
import de.braretix.wikiservice.application.model.SubscriptionDto
import de.braretix.wikiservice.application.model.TranslatablePageDto
import de.braretix.wikiservice.application.model.WikiPreviewDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.business.AncestorService
import de.braretix.wikiservice.business.ArticleService
import de.braretix.wikiservice.business.ChapterService
import de.braretix.wikiservice.business.SubscriptionService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.business.model.Ancestor
import de.braretix.wikiservice.business.model.Article
import de.braretix.wikiservice.business.model.ArticleVersion
import de.braretix.wikiservice.business.model.Chapter
import de.braretix.wikiservice.business.model.Subscription
import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.Translatable
import de.braretix.wikiservice.translation.TranslationService
import de.braretix.wikiservice.translation.model.TranslationMetaData
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.data.domain.PageImpl
import org.springframework.data.domain.PageRequest
import org.springframework.stereotype.Service

@Service
@Suppress("kotlin:S6518", "kotlin:S3358", "java:S3776")
class SubscriptionApplicationService(
    private val subscriptionService: SubscriptionService,
    private val wikiService: WikiService,
    private val chapterService: ChapterService,
    private val articleService: ArticleService,
    private val ancestorService: AncestorService,
    private val translationService: TranslationService,
    private val authorizationService: AuthorizationService
) {

    /**
     * The user's roles are looked up once and passed on with the de-duplicated id set. The
     * returned map holds whatever entries readWikis yields, each converted to a DTO.
     */
    fun read(wikiIds: List<WikiId>, authContext: AuthContext): Map<WikiId, SubscriptionDto> {
        val userRoles = authorizationService.getUserRoles(authContext.user)
        val subscriptions = subscriptionService.readWikis(wikiIds.toSet(), authContext.user, userRoles)

        return subscriptions.mapValues { SubscriptionDto.toDto(it.value) }
    }

    /**
     * The chapter is loaded only to learn its wiki, and the read check on that wiki runs before
     * the subscription is fetched.
     */
    fun read(chapterId: ChapterId, authContext: AuthContext): SubscriptionDto {
        val chapter = chapterService.read(chapterId)
        authContext.checkReadWiki(chapter.wikiId)

        return SubscriptionDto.toDto(subscriptionService.readChapter(chapterId, authContext.user))
    }

    fun read(articleId: ArticleId, authContext: AuthContext): SubscriptionDto {
        val article = articleService.read(articleId)
        authContext.checkReadWiki(article.wikiId)

        return SubscriptionDto.toDto(subscriptionService.readArticle(articleId, authContext.user))
    }

    /**
     * Each accepted id type is mapped to its owning wiki so that the same wiki read check guards
     * every write. The casts rely on type() agreeing with the id's class. Any other type throws
     * before anything is stored.
     */
    fun setSubscription(itemId: ItemId, subscriptionState: SubscriptionState, authContext: AuthContext): SubscriptionDto {
        when (itemId.type()) {
            IdType.WIKI_WIKI -> authContext.checkReadWiki(itemId as WikiId)
            IdType.WIKI_CHAPTER -> {
                val wikiId = (chapterService.read(itemId as ChapterId)).wikiId
                authContext.checkReadWiki(wikiId)
            }

            IdType.WIKI_ARTICLE -> {
                val wikiId = (articleService.read(itemId as ArticleId)).wikiId
                authContext.checkReadWiki(wikiId)
            }

            else -> throw RuntimeException("Cannot subscribe to $itemId")
        }

        return SubscriptionDto.toDto(subscriptionService.setSubscription(itemId, authContext.user, subscriptionState))
    }

    /**
     * The page is fetched in subscription order. Previews are looked up per distinct subscription
     * and then laid back onto that order.
     */
    fun getSubscribedItems(page: Int, pageSize: Int, translationLanguage: String?, authContext: AuthContext): TranslatablePageDto<out PreviewDto<*>> {
        val subscriptions = subscriptionService.getSubscribedItems(page, pageSize, authContext.user)

        val distinctSubscriptions = subscriptions.toSet()

        val previewBySubscriptions = findPreviewBySubscriptions(distinctSubscriptions, translationLanguage, authContext)

        // Subscriptions whose item produced no preview are dropped, for example an unreadable wiki
        // or another tenant's item. A page can therefore hold fewer entries than pageSize, while
        // the total stays the subscription count.
        val previews = subscriptions.mapNotNull {
            previewBySubscriptions[it.itemId]
        }

        val previewPage = PageImpl(previews, PageRequest.of(page, pageSize), subscriptions.totalElements)

        val translationMetaData = if (translationLanguage != null) {
            // The error code is the first non-null one found across each preview and its
            // ancestors, in page order. The source page maps each preview to its sourceData, or to
            // itself when none is present.
            val translationErrorCode = previewPage.content.flatMap {
                listOf(
                    it.translationMetaData,
                    *it.ancestors.map { it.translationMetaData }.toTypedArray()
                )
            }.find { it?.errorCode != null }?.errorCode
            TranslationMetaData(
                translationLanguage,
                null,
                TranslatablePageDto.toTranslatablePageDto(previewPage, null) { it.translationMetaData?.sourceData ?: it },
                translationErrorCode
            )
        } else {
            null
        }

        return TranslatablePageDto.toTranslatablePageDto(previewPage, translationMetaData)
    }

    private fun findPreviewBySubscriptions(
        subscriptions: Collection<Subscription>,
        translationLanguage: String?,
        authContext: AuthContext
    ): Map<ItemId, PreviewDto<*>> {
        // If the same item id occurs twice, the later subscription's state wins.
        val subscriptionByItemId = subscriptions.associate { it.itemId to it.subscriptionState }

        val itemIds = subscriptionByItemId.keys

        val readableItems = getReadableItems(itemIds, authContext)

        // Translation returns a list, which the key selector turns back into a map by id. Wiki and
        // chapter ids are read from the translated objects.
        val readableWikis = translate(readableItems.wikis, translationLanguage, authContext.tenantId) { it.id }

        val readableChapters = translate(readableItems.chapters, translationLanguage, authContext.tenantId) { it.id }

        val readableArticles = readableItems.articles

        // Versions are keyed by their article id, so they line up with readableArticles.
        val readableArticleVersions =
            translate(readableItems.articleVersions, translationLanguage, authContext.tenantId) { it.articleId }

        // Parent ids of chapters and articles are merged so that all ancestor chains come from one
        // call.
        val articleParentIds = readableArticles.values.map { it.parentId }.toSet()

        val chapterParentIds = readableChapters.values.map { it.parentId }.toSet()

        val ancestors = translateAncestors(
            ancestorService.getAncestors(articleParentIds + chapterParentIds),
            translationLanguage,
            authContext.tenantId
        )

        // Wikis are kept only when they belong to the caller's tenant, and only those with a
        // recorded subscription state become previews.
        val readableWikiPreviews = readableWikis.filterValues { it.tenantId == authContext.tenantId }
            .mapNotNull { (id, wiki) -> subscriptionByItemId[id]?.let { id to WikiPreviewDto.toPreviewDto(wiki, it) } }
            .toMap()

        val readableChapterPreviews = readableChapters
            .filterValues {
                // A chapter survives only if its ancestor chain is known and every Wiki in it has
                // the caller's tenant. A missing chain yields false and drops the chapter.
                ancestors[it.parentId]?.filterIsInstance<Wiki>()?.all { it.tenantId == authContext.tenantId } ?: false
            }
            .mapNotNull { (chapterId, chapter) ->
                val subscriptionState = subscriptionByItemId[chapter.id] ?: SubscriptionState.NONE
                // The empty-list fallback covers a chapter whose parent has no entry in the
                // ancestor map.
                val ancestorPreviews = ancestors[chapter.parentId]?.map { AncestorDto.toDto(it) } ?: run {
                    LOG.error("No ancestor found for Chapter ${chapter.id}. Return empty ancestor list as fallback.")
                    emptyList()
                }
                ChapterPreviewDto.toPreviewDto(chapter, subscriptionState, ancestorPreviews).let { chapterId to it }
            }.toMap()
        val readableArticlePreviews = readableArticleVersions
            .filterValues {
                // An article version is kept only if its article was readable and that article's
                // Wiki ancestors all match the caller's tenant.
                val article = readableArticles[it.articleId]
                article != null && (ancestors[article.parentId]?.filterIsInstance<Wiki>()
                    ?.all { it.tenantId == authContext.tenantId } ?: false)
            }
            .mapNotNull { (articleId, articleVersion) ->
                val subscriptionState = subscriptionByItemId[articleVersion.articleId] ?: SubscriptionState.NONE
                // Ancestors are reached through the article's parentId, because the version itself
                // is not used for that lookup here.
                val ancestorPreviews = readableArticles[articleVersion.articleId]
                    ?.let { ancestors[it.parentId]?.map { AncestorDto.toDto(it) } } ?: run {
                    LOG.error("No ancestor found for Article ${articleVersion.articleId}. Return empty ancestor list as fallback.")
                    emptyList()
                }
                ArticlePreviewDto.toPreviewDto(
                    articleVersion,
                    subscriptionState,
                    ancestorPreviews
                ).let { articleId to it }
            }.toMap()

        // The three maps use different id types as keys, so merging them cannot overwrite an
        // entry.
        return readableWikiPreviews + readableChapterPreviews + readableArticlePreviews
    }

    private fun getReadableItems(
        itemIds: Collection<ItemId>,
        authContext: AuthContext
    ): ReadableItems {
        // Ids are split by their runtime class, and any other ItemId subtype is ignored here.
        val wikiIds = itemIds.filterIsInstance<WikiId>().toSet()
        val chapterIds = itemIds.filterIsInstance<ChapterId>().toSet()
        val articleIds = itemIds.filterIsInstance<ArticleId>().toSet()

        val wikis = wikiService.getWikisByIds(wikiIds)
        val chapters = chapterService.getChaptersByIds(chapterIds)
        val articles = articleService.readByIds(articleIds)

        val chapterWikiIds = chapters.values.map { it.wikiId }.toSet()
        val articleWikiIds = articles.values.map { it.wikiId }.toSet()
        // Owning wikis of chapters and articles are added, so one permission call covers every
        // item kind.
        val wikiIdsToCheck = wikiIds + chapterWikiIds + articleWikiIds

        val readableWikiIds = authorizationService.mayReadWikis(wikiIdsToCheck, authContext.user)
        // Only ids mapped to true count as readable. An id absent from the result is treated as
        // unreadable.
        val readableWikis = wikis.filterKeys { readableWikiIds[it] == true }
        val readableChapters = chapters.filterValues { readableWikiIds[it.wikiId] == true }
        val readableArticles = articles.filterValues { readableWikiIds[it.wikiId] == true }
        // Published versions are fetched first, and drafts only for articles that have none.
        // Example: with readable articles A and B where only A has a published version, drafts are
        // requested for B alone.
        val readableArticleVersions = articleService.findLatestPublishedArticleVersions(readableArticles.keys)
        val readableArticleDraftOnlyVersions =
            articleService.findDraftArticleVersions(readableArticles.keys - readableArticleVersions.keys)
        return ReadableItems(readableWikis, readableChapters, readableArticles, readableArticleVersions + readableArticleDraftOnlyVersions)
    }

    /**
     * Values are translated as one list and re-keyed with keyMapper. Two results with the same key
     * would collapse to the last one.
     */
    private fun <K, V : Translatable<V>> translate(
        items: Map<K, V>,
        translationLanguage: String?,
        tenantId: TenantId,
        keyMapper: (V) -> K
    ) = translationService.translate(items.values.toList(), translationLanguage, tenantId).associateBy(keyMapper)

    private fun translateAncestors(
        ancestors: Map<ParentId, List<Ancestor>>,
        translationLanguage: String?,
        tenantId: TenantId
    ): Map<ParentId, List<Ancestor>> {
        // All ancestors across every chain are flattened so that wikis and chapters are each
        // translated in a single call. An ancestor shared by several chains is sent once per
        // occurrence.
        val translatedAncestorWiki = translationService.translate(
            ancestors.values.flatten().filterIsInstance<Wiki>().toList(),
            translationLanguage,
            tenantId
        )
            .associateBy { it.id }
        val translatedAncestorChapter = translationService.translate(
            ancestors.values.flatten().filterIsInstance<Chapter>().toList(),
            translationLanguage,
            tenantId
        )
            .associateBy { it.id }

        // Each ancestor is swapped for its translated object, looked up first among wikis and then
        // among chapters, with the chain order kept. The cast to non-null Ancestor throws if an id
        // is in neither map.
        return ancestors.map { (parentId, ancestor) ->
            parentId to ancestor.map {
                (translatedAncestorWiki[it.id] ?: translatedAncestorChapter[it.id]) as Ancestor
            }
        }.toMap()
    }

    companion object {
        /**
         * Used to report previews built with an empty ancestor list.
         */
        private val LOG: Logger = LoggerFactory.getLogger(SubscriptionApplicationService::class.java)

        /**
         * Every map here is already filtered by wiki read permission. articleVersions mixes latest
         * published versions with drafts of articles that have no published version.
         */
        private data class ReadableItems(
            val wikis: Map<WikiId, Wiki>,
            val chapters: Map<ChapterId, Chapter>,
            val articles: Map<ArticleId, Article>,
            val articleVersions: Map<ArticleId, ArticleVersion>
        )
    }

    /**
     * Subscribing means favorite with notifications, unsubscribing means NONE.
     */
    fun setSubscription(itemId: ItemId, isSubscribed: Boolean, authContext: AuthContext): SubscriptionDto =
        setSubscription(itemId, if (isSubscribed) SubscriptionState.FAVORITE_WITH_NOTIFICATIONS else SubscriptionState.NONE, authContext)
}
