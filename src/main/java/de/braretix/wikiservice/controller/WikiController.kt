/*
 * Exposes the wiki service's REST API under /api, covering articles and their versions, editing
 * tokens and headings, chapters, wikis, permissions, subscriptions, tables of contents, previews
 * and link status. Each handler takes path variables, query parameters or a JSON body, converts
 * identifiers where needed, and hands the result to one of nine injected application services. The
 * controller keeps no state and makes one service call per request. Every handler receives the
 * caller's AuthContext, and all but the link-status endpoint pass it straight on. Page sizes are
 * capped at MAX_PAGE_SIZE before paging services are called.
 */
package de.braretix.wikiservice.controller

import de.braretix.search.shared.model.TenantId
import de.braretix.wikiservice.application.ArticleApplicationService
import de.braretix.wikiservice.application.ChapterApplicationService
import de.braretix.wikiservice.application.GlobalConfigApplicationService
import de.braretix.wikiservice.application.PermissionApplicationService
import de.braretix.wikiservice.application.SearchApplicationService
import de.braretix.wikiservice.application.SubscriptionApplicationService
import de.braretix.wikiservice.application.TableOfContentsApplicationService
import de.braretix.wikiservice.application.WikiApplicationService
import de.braretix.wikiservice.application.WikiOverviewApplicationService
import de.braretix.wikiservice.application.model.ArticleDto
import de.braretix.wikiservice.application.model.ArticleHeadingDto
import de.braretix.wikiservice.application.model.ArticleUpdateResultDto
import de.braretix.wikiservice.application.model.ArticleVersionListItemDto
import de.braretix.wikiservice.application.model.ChapterDto
import de.braretix.wikiservice.application.model.ContentCountDto
import de.braretix.wikiservice.application.model.CreateArticleDto
import de.braretix.wikiservice.application.model.CreateOrUpdateChapterDto
import de.braretix.wikiservice.application.model.CreateOrUpdateWikiDto
import de.braretix.wikiservice.application.model.GlobalConfigDto
import de.braretix.wikiservice.application.model.MoveArticleDto
import de.braretix.wikiservice.application.model.PageDto
import de.braretix.wikiservice.application.model.PermissionDto
import de.braretix.wikiservice.application.model.PreviewDto
import de.braretix.wikiservice.application.model.SubscriptionDto
import de.braretix.wikiservice.application.model.TableOfContentsDto
import de.braretix.wikiservice.application.model.TranslatablePageDto
import de.braretix.wikiservice.application.model.UpdateArticleDto
import de.braretix.wikiservice.application.model.UpdatePermissionItemDto
import de.braretix.wikiservice.application.model.UpdateSubscriptionDto
import de.braretix.wikiservice.application.model.UpdateTableOfContentsElementDto
import de.braretix.wikiservice.application.model.WikiDto
import de.braretix.wikiservice.application.model.WikiMoveTargetDto
import de.braretix.wikiservice.application.model.WikiOverviewConfigDto
import de.braretix.wikiservice.application.model.WikiPreviewDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.business.model.UpdateTableOfContentsElement
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.model.DbWikiOverview
import de.braretix.wikiservice.util.itemIdOf
import de.braretix.wikiservice.util.parentIdOf
import org.springframework.validation.annotation.Validated
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/api")
class WikiController(
    private val articleApplicationService: ArticleApplicationService,
    private val subscriptionApplicationService: SubscriptionApplicationService,
    private val globalConfigApplicationService: GlobalConfigApplicationService,
    private val wikiOverviewApplicationService: WikiOverviewApplicationService,
    private val wikiApplicationService: WikiApplicationService,
    private val permissionApplicationService: PermissionApplicationService,
    private val chapterApplicationService: ChapterApplicationService,
    private val tableOfContentsApplicationService: TableOfContentsApplicationService,
    private val searchApplicationService: SearchApplicationService
) {

    /**
     * Spring must turn the path segment into an ArticleId before this runs; preferDraft defaults
     * to false when absent, and translationLanguage is null when absent.
     */
    @GetMapping("/articles/{articleId}")
    fun getArticle(
        @PathVariable("articleId") articleId: ArticleId,
        @RequestParam(value = "preferDraft", required = false, defaultValue = "false") preferDraft: Boolean,
        @RequestParam(value = "translationLanguage", required = false) translationLanguage: String?,
        authContext: AuthContext,
    ): ArticleDto {
        // The service call takes authContext before translationLanguage, which is not the order of
        // the parameters above.
        return articleApplicationService.read(articleId, preferDraft, authContext, translationLanguage)
    }

    @PostMapping("/articles")
    fun createArticle(
        @Validated @RequestBody articleInfo: CreateArticleDto,
        authContext: AuthContext,
    ): ArticleDto {
        // The parent id in the DTO goes through parentIdOf to get the parent type the service
        // expects; the other fields are passed through unchanged.
        return articleApplicationService.create(
            parentId = parentIdOf(articleInfo.parentId),
            title = articleInfo.title,
            content = articleInfo.content,
            textContent = articleInfo.textContent,
            isDraft = articleInfo.isDraft,
            authContext = authContext,
        )
    }

    /**
     * A PUT to the article path replaces the fields taken from the validated body and answers with
     * an ArticleUpdateResultDto, not an ArticleDto.
     */
    @PutMapping("/articles/{articleId}")
    fun updateArticle(
        @PathVariable("articleId") articleId: ArticleId,
        @Validated @RequestBody articleInfo: UpdateArticleDto,
        authContext: AuthContext,
    ): ArticleUpdateResultDto {
        // sendNotification comes from the request body, so each update decides whether a
        // notification is requested.
        return articleApplicationService.update(
            articleId = articleId,
            title = articleInfo.title,
            content = articleInfo.content,
            textContent = articleInfo.textContent,
            isDraft = articleInfo.isDraft,
            sendNotification = articleInfo.sendNotification,
            authContext = authContext,
        )
    }

    /**
     * Moves an article under a new parent, using a separate sub-path from the general update.
     */
    @PutMapping("/articles/{articleId}/move")
    fun moveArticle(
        @PathVariable("articleId") articleId: ArticleId,
        @RequestBody articleInfo: MoveArticleDto,
        authContext: AuthContext,
    ): ArticleDto {
        // The new parent is resolved with parentIdOf, the same conversion that createArticle uses,
        // so both endpoints read parent ids the same way.
        return articleApplicationService.move(
            articleId = articleId,
            toParent = parentIdOf(articleInfo.parentId),
            authContext = authContext,
        )
    }

    /**
     * Answers with the ArticleDto that the service returns for the deleted article.
     */
    @DeleteMapping("/articles/{articleId}")
    fun deleteArticle(
        @PathVariable("articleId") articleId: ArticleId,
        authContext: AuthContext,
    ): ArticleDto {
        return articleApplicationService.delete(articleId, authContext)
    }

    /**
     * Headings are fetched through a separate top-level path, /articleHeadings, rather than under
     * /articles.
     */
    @GetMapping("/articleHeadings/{articleId}")
    fun getArticleHeadings(
        @PathVariable("articleId") articleId: ArticleId,
        authContext: AuthContext,
    ): List<ArticleHeadingDto> {
        return articleApplicationService.readHeadingsOfArticle(articleId, authContext)
    }

    /**
     * page defaults to 0 and pageSize to 30; the nullable return type lets the service answer with
     * no page, which reaches the client as an empty body.
     */
    @GetMapping("/articles/{articleId}/versionHistory")
    fun getVersionHistoryForArticle(
        @PathVariable("articleId") articleId: ArticleId,
        @RequestParam(value = "page", required = false, defaultValue = "0") page: Int,
        @RequestParam(value = "pageSize", required = false, defaultValue = "30") pageSize: Int,
        authContext: AuthContext,
    ): PageDto<ArticleVersionListItemDto>? {
        // coerceAtMost clamps only from above: a pageSize of 500 becomes 100 and 30 stays 30,
        // while 0 or a negative value passes through unchanged, as does page.
        return articleApplicationService.readArticleVersions(articleId, page, pageSize.coerceAtMost(MAX_PAGE_SIZE), authContext)
    }

    /**
     * PUT on the token sub-path asks the service to set or refresh the caller's editing token for
     * the article; the Boolean result is returned as it stands.
     */
    @PutMapping("/articles/{articleId}/token")
    fun updateEditingTokenForArticle(
        @PathVariable("articleId") articleId: ArticleId,
        authContext: AuthContext,
    ): Boolean {
        // Pairs with deleteEditingTokenForArticle, which uses the same path with DELETE.
        return articleApplicationService.updateEditingToken(articleId, authContext)
    }

    /**
     * The mapping ends in a trailing slash, and the body is a JSON array of ids read into a Set,
     * so duplicate ids collapse into one entry.
     */
    @PostMapping("/prosemirror/linkStatus/")
    fun getLinkStatus(
        @RequestBody ids: Set<String>,
        authContext: AuthContext,
    ): Map<String, Boolean> {
        // Unlike the other handlers, this one passes no AuthContext; it rebuilds the search
        // module's TenantId from the raw id in authContext.tenantId, so the lookup is scoped to
        // the caller's tenant.
        return searchApplicationService.prosemirrorLinkStatus(ids, TenantId(authContext.tenantId.id))
    }

    /**
     * DELETE on the same path as updateEditingTokenForArticle asks the service to remove the
     * editing token.
     */
    @DeleteMapping("/articles/{articleId}/token")
    fun deleteEditingTokenForArticle(
        @PathVariable("articleId") articleId: ArticleId,
        authContext: AuthContext,
    ): Boolean {
        return articleApplicationService.deleteEditingToken(articleId, authContext)
    }

    /**
     * Looks up an article by version id rather than article id, so one version from the history
     * can be shown as a full ArticleDto.
     */
    @GetMapping("/articleVersions/{articleVersionId}")
    fun getArticleVersion(
        @PathVariable("articleVersionId") articleVersionId: ArticleVersionId,
        authContext: AuthContext,
    ): ArticleDto {
        return articleApplicationService.readArticleByVersionId(articleVersionId, authContext)
    }

    /**
     * translationLanguage is optional and is null when the query parameter is missing.
     */
    @GetMapping("/chapters/{chapterId}")
    fun getChapter(
        @PathVariable("chapterId") chapterId: ChapterId,
        @RequestParam(value = "translationLanguage", required = false) translationLanguage: String?,
        authContext: AuthContext,
    ): ChapterDto {
        // Here translationLanguage comes before authContext in the service call, the opposite of
        // getArticle.
        return chapterApplicationService.read(chapterId, translationLanguage, authContext)
    }

    /**
     * The DTO type is shared with updateChapter, and the whole validated DTO is passed to the
     * service rather than field by field.
     */
    @PostMapping("/chapters")
    fun createChapter(
        @Validated @RequestBody chapter: CreateOrUpdateChapterDto,
        authContext: AuthContext,
    ): ChapterDto {
        return chapterApplicationService.create(chapter, authContext)
    }

    /**
     * Takes the same CreateOrUpdateChapterDto as creation, with the target chosen by the path's
     * chapterId.
     */
    @PutMapping("/chapters/{chapterId}")
    fun updateChapter(
        @PathVariable("chapterId") chapterId: ChapterId,
        @Validated @RequestBody chapter: CreateOrUpdateChapterDto,
        authContext: AuthContext,
    ): ChapterDto {
        return chapterApplicationService.update(chapterId, chapter, authContext)
    }

    /**
     * Answers with the ChapterDto that the service returns for the deleted chapter.
     */
    @DeleteMapping("/chapters/{chapterId}")
    fun deleteChapter(
        @PathVariable("chapterId") chapterId: ChapterId,
        authContext: AuthContext,
    ): ChapterDto {
        return chapterApplicationService.delete(chapterId, authContext)
    }

    /**
     * PUT with no id in the path: which item is affected comes from the body, so one call creates
     * or changes the caller's subscription.
     */
    @PutMapping("/subscriptions")
    fun createOrUpdateSubscription(
        @RequestBody subscriptionInfo: UpdateSubscriptionDto,
        authContext: AuthContext,
    ): SubscriptionDto {
        // itemIdOf converts the body's item id into the item type the service takes;
        // subscriptionState is passed through unchanged.
        return subscriptionApplicationService.setSubscription(
            itemId = itemIdOf(subscriptionInfo.itemId),
            subscriptionState = subscriptionInfo.subscriptionState,
            authContext = authContext,
        )
    }

    /**
     * Takes no parameters besides the caller's AuthContext.
     */
    @GetMapping("/globalConfig")
    fun getGlobalConfig(authContext: AuthContext): GlobalConfigDto {
        return globalConfigApplicationService.getGlobalConfig(authContext)
    }

    /**
     * Stores the overview's sort key, direction and display settings, which are taken from the
     * body.
     */
    @PutMapping("/overviewConfig")
    fun changeOverviewConfig(
        @RequestBody configDto: WikiOverviewConfigDto,
        authContext: AuthContext,
    ): WikiOverviewConfigDto {
        // The stored settings come back as a WikiOverviewConfigDto, the same type that was sent.
        return wikiOverviewApplicationService.setWikiOverviewConfig(
            key = configDto.key,
            direction = configDto.direction,
            display = configDto.display,
            authContext = authContext,
        )
    }

    /**
     * sortKey and sortDirection are enums converted from the query strings by constant name, so
     * the defaults TITLE and ASCENDING must name existing constants, and a value that names none
     * fails conversion before this method runs.
     */
    @GetMapping("/wikiPreviews")
    fun getWikiPreviews(
        @RequestParam(value = "page", required = false, defaultValue = "0") page: Int,
        @RequestParam(value = "pageSize", required = false, defaultValue = "30") pageSize: Int,
        @RequestParam(value = "sortKey", required = false, defaultValue = "TITLE") sortKey: DbWikiOverview.Companion.Sort,
        @RequestParam(value = "sortDirection", required = false, defaultValue = "ASCENDING") sortDirection: DbWikiOverview.Companion.Direction,
        @RequestParam(value = "translationLanguage", required = false) translationLanguage: String?,
        authContext: AuthContext,
    ): TranslatablePageDto<WikiPreviewDto> {
        // As with the version history, only pageSize is capped at MAX_PAGE_SIZE; page and the sort
        // values go through unchanged.
        return wikiApplicationService.getWikiList(
            page = page,
            pageSize = pageSize.coerceAtMost(MAX_PAGE_SIZE),
            sortKey = sortKey,
            sortDirection = sortDirection,
            translationLanguage = translationLanguage,
            authContext = authContext,
        )
    }

    /**
     * queryString defaults to the empty string rather than null, so the service always gets a
     * non-null query.
     */
    @GetMapping("/wikiMoveTargets")
    fun getWikiMoveTargets(
        @RequestParam(value = "queryString", required = false, defaultValue = "") queryString: String,
        authContext: AuthContext,
    ): List<WikiMoveTargetDto> {
        return wikiApplicationService.getWikiMoveTargetList(
            query = queryString,
            authContext = authContext,
        )
    }

    /**
     * The whole validated CreateOrUpdateWikiDto is passed to the service as input.
     */
    @PostMapping("/wikis")
    fun createWiki(
        @Validated @RequestBody wiki: CreateOrUpdateWikiDto,
        authContext: AuthContext,
    ): WikiDto {
        return wikiApplicationService.create(
            input = wiki,
            authContext = authContext,
        )
    }

    /**
     * Reads one wiki, with translationLanguage optional and null when it is missing.
     */
    @GetMapping("/wikis/{wikiId}")
    fun getWiki(
        @PathVariable("wikiId") wikiId: WikiId,
        @RequestParam(value = "translationLanguage", required = false) translationLanguage: String?,
        authContext: AuthContext,
    ): WikiDto {
        return wikiApplicationService.read(
            wikiId = wikiId,
            translationLanguage = translationLanguage,
            authContext = authContext,
        )
    }

    /**
     * Shares CreateOrUpdateWikiDto with createWiki; the wiki to change is chosen by the path's
     * wikiId.
     */
    @PutMapping("/wikis/{wikiId}")
    fun updateWiki(
        @PathVariable("wikiId") wikiId: WikiId,
        @Validated @RequestBody updateWikiDto: CreateOrUpdateWikiDto,
        authContext: AuthContext,
    ): WikiDto {
        return wikiApplicationService.update(wikiId, updateWikiDto, authContext)
    }

    /**
     * Answers with the WikiDto that the service returns for the deleted wiki.
     */
    @DeleteMapping("/wikis/{wikiId}")
    fun deleteWiki(
        @PathVariable("wikiId") wikiId: WikiId,
        authContext: AuthContext,
    ): WikiDto {
        return wikiApplicationService.delete(wikiId, authContext)
    }

    /**
     * Lists the permissions of one wiki for the caller.
     */
    @GetMapping("/wikis/{wikiId}/permissions")
    fun getWikiPermissions(
        @PathVariable("wikiId") wikiId: WikiId,
        authContext: AuthContext,
    ): List<PermissionDto> {
        return permissionApplicationService.getWikiPermissions(wikiId, authContext)
    }

    /**
     * Sends the whole list of UpdatePermissionItemDto from the body to the service in one call,
     * and the answer is the resulting permission list.
     */
    @PutMapping("/wikis/{wikiId}/permissions")
    fun setWikiPermissions(
        @PathVariable("wikiId") wikiId: WikiId,
        @RequestBody updatedPermissions: List<UpdatePermissionItemDto>,
        authContext: AuthContext,
    ): List<PermissionDto> {
        return permissionApplicationService.setWikiPermissions(wikiId, updatedPermissions, authContext)
    }

    /**
     * Returns the wiki's ContentCountDto, worked out by the wiki service.
     */
    @GetMapping("/wikis/{wikiId}/contentCount")
    fun getWikiContentCount(
        @PathVariable("wikiId") wikiId: WikiId,
        authContext: AuthContext,
    ): ContentCountDto {
        return wikiApplicationService.getContentCount(wikiId, authContext)
    }

    /**
     * GET reads the table of contents, while the POST below on the same path changes it.
     */
    @GetMapping("/wikis/{wikiId}/tableOfContents")
    fun getWikiTableOfContents(
        @PathVariable("wikiId") wikiId: WikiId,
        @RequestParam(value = "translationLanguage", required = false) translationLanguage: String?,
        authContext: AuthContext,
    ): TableOfContentsDto {
        return tableOfContentsApplicationService.read(wikiId, translationLanguage, authContext)
    }

    /**
     * Takes a list of elements, each naming an item and its new parent.
     */
    @PostMapping("/wikis/{wikiId}/tableOfContents")
    fun updateWikiTableOfContents(
        @PathVariable("wikiId") wikiId: WikiId,
        @RequestBody updatedItems: List<UpdateTableOfContentsElementDto>,
        authContext: AuthContext,
    ): TableOfContentsDto {
        // The service gets the converted list in the order the client sent it; an empty body array
        // gives the service an empty list.
        return tableOfContentsApplicationService.update(
            wikiId,
            updatedItems.map {
                // Each DTO becomes a business-layer UpdateTableOfContentsElement, with itemIdOf
                // for the id and parentIdOf for the parent, the same helpers used elsewhere in
                // this controller.
                UpdateTableOfContentsElement(
                    id = itemIdOf(it.id),
                    parentId = parentIdOf(it.parentId),
                )
            },
            authContext,
        )
    }

    /**
     * The chapter counterpart of getWikiContentCount, answered by the chapter service.
     */
    @GetMapping("/chapters/{chapterId}/contentCount")
    fun getChapterContentCount(
        @PathVariable("chapterId") chapterId: ChapterId,
        authContext: AuthContext,
    ): ContentCountDto {
        return chapterApplicationService.getContentCount(chapterId, authContext)
    }

    /**
     * The result type is a page of previews of any kind, since subscribed items can be of more
     * than one kind.
     */
    @GetMapping("/subscribedItems")
    fun getSubscribedItems(
        @RequestParam(value = "page", required = false, defaultValue = "0") page: Int,
        @RequestParam(value = "pageSize", required = false, defaultValue = "30") pageSize: Int,
        @RequestParam(value = "translationLanguage", required = false) translationLanguage: String?,
        authContext: AuthContext,
    ): TranslatablePageDto<out PreviewDto<*>> {
        // Applies the same MAX_PAGE_SIZE cap as the other paged endpoints before calling the
        // subscription service.
        return subscriptionApplicationService.getSubscribedItems(
            page = page,
            pageSize = pageSize.coerceAtMost(MAX_PAGE_SIZE),
            translationLanguage = translationLanguage,
            authContext = authContext,
        )
    }

    /**
     * The limits are compile-time constants shared by the class.
     */
    companion object {
        /**
         * Private upper bound that the three paged endpoints use to clamp pageSize.
         */
        private const val MAX_PAGE_SIZE = 100
        /**
         * Public title length limit of 250; unlike MAX_PAGE_SIZE it can be referenced from outside
         * the class.
         */
        const val MAX_TITLE_LENGTH = 250
        /**
         * Public description length limit of 400, also visible outside the class.
         */
        const val MAX_DESCRIPTION_LENGTH = 400
    }
}
