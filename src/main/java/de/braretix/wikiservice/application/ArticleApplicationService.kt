/*
 * Coordinates article operations for callers by pairing permission checks on an AuthContext with
 * calls into the article, ancestor, profile, subscription, deletion and translation services, and
 * turns the results into DTOs. Most operations first load the article to learn its wiki, check
 * read or write permission on that wiki, then run the business call and reload the versions the
 * answer needs. Each ArticleDto built here goes through articleToDto, which gathers the
 * subscription, the profiles involved, an optional translation and user info. The batch readers
 * check permission once for the whole set of wikis, and the GraphQL-input overloads delegate to
 * the parameter-based create and update.
 */
package de.braretix.wikiservice.application

import de.braretix.wikiservice.application.model.ArticleDto
import de.braretix.wikiservice.application.model.ArticleHeadingDto
import de.braretix.wikiservice.application.model.ArticleUpdateResultDto
import de.braretix.wikiservice.application.model.ArticleUpdateStatus
import de.braretix.wikiservice.application.model.ArticleVersionDto
import de.braretix.wikiservice.application.model.ArticleVersionDto.Companion.toDto
import de.braretix.wikiservice.application.model.ArticleVersionListItemDto
import de.braretix.wikiservice.application.model.ArticleWithTitleDto
import de.braretix.wikiservice.application.model.PageDto
import de.braretix.wikiservice.application.model.ProfileDto
import de.braretix.wikiservice.application.model.toPageDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.business.AncestorService
import de.braretix.wikiservice.business.ArticleService
import de.braretix.wikiservice.business.DeletionService
import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.business.SubscriptionService
import de.braretix.wikiservice.business.exceptions.ArticleNotFoundException
import de.braretix.wikiservice.business.exceptions.ArticleVersionNotFoundException
import de.braretix.wikiservice.business.exceptions.NotAllowedException
import de.braretix.wikiservice.business.model.Article
import de.braretix.wikiservice.business.model.ArticleUpdateResult
import de.braretix.wikiservice.business.model.ArticleVersion
import de.braretix.wikiservice.graphql.generated.CreateArticleInput
import de.braretix.wikiservice.graphql.generated.UpdateArticleInput
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.TranslationService

import java.time.Clock

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * maxEditingTokenDuration falls back to 28800 seconds when
 * service.maxArticleEditingTokenDurationSec is not configured; it is only handed to
 * ArticleDto.toDto together with the clock.
 */
@Service
class ArticleApplicationService(
    private val articleService: ArticleService,
    private val ancestorService: AncestorService,
    private val profileService: ProfileService,
    private val userInfoApplicationService: UserInfoApplicationService,
    private val subscriptionService: SubscriptionService,
    private val deletionService: DeletionService,
    private val translationService: TranslationService,
    private val clock: Clock,
    @Value("\${service.maxArticleEditingTokenDurationSec:28800}")
    private val maxEditingTokenDuration: Long,
) {

    fun read(
        articleId: ArticleId,
        preferDraft: Boolean,
        authContext: AuthContext,
        translationLanguage: String? = null
    ): ArticleDto {
        val article = articleService.read(articleId)
        val publishedArticleVersion = articleService.findLatestPublishedArticleVersion(articleId)
        val draftArticleVersion = articleService.findDraftArticleVersion(articleId)

        // Picks the version to show: with a draft and preferDraft true, the draft wins; with a
        // draft but no published version, the draft is shown even when preferDraft is false;
        // otherwise the latest published version is shown. For example, published and draft both
        // present with preferDraft false returns the published version and still carries the draft
        // id.
        return if (draftArticleVersion != null && (preferDraft || publishedArticleVersion == null)) {
            // the draft should be returned, which requires write permission
            authContext.checkWriteWiki(article.wikiId)

            // The draft is passed both as the shown version and as the draft version, so the DTO's
            // draft id points at the version being displayed.
            articleToDto(article, draftArticleVersion, draftArticleVersion, authContext, translationLanguage)
        } else if (publishedArticleVersion != null) {
            authContext.checkReadWiki(article.wikiId)

            // A reader without write permission still sees the published version here, together
            // with the id of any existing draft.
            articleToDto(article, publishedArticleVersion, draftArticleVersion, authContext, translationLanguage)
        } else {
            // no published and no draft article version
            throw ArticleNotFoundException(articleId)
        }
    }

    fun create(parentId: ParentId, title: String, content: String, textContent: String, isDraft: Boolean, authContext: AuthContext): ArticleDto {
        // Wiki and position come from the parent before the permission check, because a new
        // article has no wiki of its own yet.
        val wikiId = ancestorService.getAncestorWikiId(parentId)
        val position = ancestorService.getNextPositionForParent(parentId)

        authContext.checkWriteWiki(wikiId)

        val article = articleService.create(parentId, wikiId, title, content, textContent, authContext.user, position, isDraft)

        // A draft-only article has no published version, so the draft is shown; a published
        // article is created without a draft, hence the null draft version.
        return if (isDraft) {
            val draftVersion = articleService.getDraftArticleVersion(article.id)
            articleToDto(article, draftVersion, draftVersion, authContext, null)
        } else {
            articleToDto(article, articleService.getLatestPublishedArticleVersion(article.id), null, authContext, null)
        }
    }

    @Transactional
    fun update(articleId: ArticleId, title: String, content: String, textContent: String, isDraft: Boolean, sendNotification: Boolean, authContext: AuthContext): ArticleUpdateResultDto {
        val article = articleService.read(articleId)
        authContext.checkWriteWiki(article.wikiId)
        val updatedArticle = articleService.update(article.id, title, content, textContent, authContext.user, isDraft, sendNotification)

        // The shown version is the latest published one, or the draft when nothing is published.
        val publishedOrDraftVersion = articleService.getLatestPublishedOrDraftArticleVersion(updatedArticle.article.id)
        val draftVersion = articleService.findDraftArticleVersion(updatedArticle.article.id)
        val articleDto = articleToDto(article, publishedOrDraftVersion, draftVersion, authContext, null)
        // The status is UPDATED only for the ArticleUpdateResult.Updated variant; any other result
        // reports NO_CHANGES while still returning the current article.
        return ArticleUpdateResultDto(
            articleDto,
            if (updatedArticle is ArticleUpdateResult.Updated) ArticleUpdateStatus.UPDATED else ArticleUpdateStatus.NO_CHANGES
        )
    }

    @Transactional
    fun move(articleId: ArticleId, toParent: ParentId, authContext: AuthContext): ArticleDto {
        val article = articleService.read(articleId)
        val toWikiId = ancestorService.getAncestorWikiId(toParent)

        // Checked against both the source and the target wiki, since a move can cross wikis.
        authContext.checkMoveWikiContent(article.wikiId, toWikiId)

        ancestorService.moveArticle(articleId, toParent, authContext.user)

        // The article is read again after the move so the DTO reflects its new parent and wiki.
        val updatedArticle = articleService.read(articleId)
        val articleVersion = articleService.getLatestPublishedArticleVersion(updatedArticle.id)
        val draftVersion = articleService.findDraftArticleVersion(articleVersion.articleId)

        return articleToDto(updatedArticle, articleVersion, draftVersion, authContext, null)
    }

    @Transactional
    fun delete(articleId: ArticleId, authContext: AuthContext): ArticleDto = withWriteCheck(authContext, articleId) { article ->

        val articleVersion = articleService.findLatestPublishedArticleVersion(articleId)
        val draftVersion = articleService.findDraftArticleVersion(articleId)

        // This check runs before a deletion record is created, so an article with no versions
        // leaves no deletion record behind.
        if (articleVersion == null && draftVersion == null) {
            throw ArticleVersionNotFoundException()
        }

        // The id of the new deletion record is passed to articleService.delete, tying the deleted
        // article to that record.
        val deletionId = deletionService.create(articleId, authContext.user)

        articleService.delete(articleId, deletionId, authContext.user)

        // The published version is preferred in the response; the draft is shown only when nothing
        // is published.
        if (articleVersion != null) {
            articleToDto(article, articleVersion, draftVersion, authContext, null)
        } else if (draftVersion != null) {
            articleToDto(article, draftVersion, draftVersion, authContext, null)
        } else {
            throw ArticleVersionNotFoundException()
        }
    }

    fun readHeadingsOfArticle(articleId: ArticleId, authContext: AuthContext): List<ArticleHeadingDto> {
        val wikiId = articleService.read(articleId).wikiId
        authContext.checkReadWiki(wikiId)

        // An article without a headings entry yields an empty list rather than null.
        return articleService.readHeadings(setOf(articleId))[articleId]?.map {
            ArticleHeadingDto.toDto(it)
        } ?: emptyList()
    }

    fun updateEditingToken(articleId: ArticleId, authContext: AuthContext): Boolean = withWriteCheck(authContext, articleId) { article ->
        articleService.updateEditingToken(article.id, authContext.user)
    }

    fun deleteEditingToken(articleId: ArticleId, authContext: AuthContext): Boolean = withWriteCheck(authContext, articleId) { article ->
        articleService.deleteEditingToken(article.id, authContext.user)
    }

    fun readArticleVersions(articleId: ArticleId, page: Int, pageSize: Int, authContext: AuthContext): PageDto<ArticleVersionListItemDto> {

        val wikiIds = articleService.readByIds(setOf(articleId)).values.map { it.wikiId }.toSet()

        // Permission is checked against the set of wikis of the found articles, which holds at
        // most one wiki here.
        authContext.checkReadArticleVersionHistory(wikiIds)

        val articleVersions = articleService.readPublishedVersionPage(articleId, page, pageSize)

        // Modifier ids are deduplicated so each profile is fetched once for the whole page; a
        // version whose modifier has no profile gets null.
        val profileIds = articleVersions.map { it.modifiedBy }.toSet()
        val profiles = profileService.readByIds(profileIds).mapValues { ProfileDto.toDto(it.value) }

        val articleVersionListItemsDto =
            articleVersions.map { articleVersion ->
                ArticleVersionListItemDto.toDto(articleVersion, profiles[articleVersion.modifiedBy])
            }

        return articleVersionListItemsDto.toPageDto()
    }

    fun readArticleByVersionId(versionId: ArticleVersionId, authContext: AuthContext): ArticleDto {
        val articleVersion = articleService.getArticleVersion(versionId)
        val article = articleService.read(articleVersion.articleId)

        // calling endpoint with a draft id is similar to reading latest draft
        if (articleVersion.isDraft) {
            authContext.checkWriteWiki(article.wikiId)
        } else {
            authContext.checkReadWiki(article.wikiId)
        }

        val draftVersion = articleService.findDraftArticleVersion(articleVersion.articleId)
        return articleToDto(article, articleVersion, draftVersion, authContext, null)
    }

    private fun articleToDto(
        article: Article,
        articleVersion: ArticleVersion,
        draftVersion: ArticleVersion?,
        authContext: AuthContext,
        translationLanguage: String?
    ): ArticleDto {
        // need to read subscription for user
        val subscription = subscriptionService.readArticle(article.id, authContext.user)
        // setOfNotNull drops editingStartedBy when nobody is editing, so one call fetches both the
        // modifier's profile and, if present, the editor's.
        val profiles = profileService.readByIds(setOfNotNull(article.editingStartedBy, articleVersion.modifiedBy))
        // translationLanguage is only non-null when it comes from read(); every other caller
        // passes null.
        val translatedVersion =
            translationService.translate(
                articleVersion,
                translationLanguage,
                authContext.tenantId
            )

        return ArticleDto.toDto(
            article,
            translatedVersion,
            draftVersion?.id,
            clock,
            maxEditingTokenDuration,
            ProfileDto.toDto(profiles[articleVersion.modifiedBy]!!),
            profiles[article.editingStartedBy]?.let { ProfileDto.toDto(it) },
            userInfoApplicationService.getUserInfo(article.wikiId, authContext),
            subscription.subscriptionState
        )
    }

    /**
     * Loads the article once, checks write permission on its wiki and hands the loaded article to
     * the block so callers need not read it again.
     */
    private fun <T> withWriteCheck(authContext: AuthContext, articleId: ArticleId, block: (article: Article) -> T): T {
        val article = articleService.read(articleId)
        authContext.checkWriteWiki(article.wikiId)

        return block(article)
    }

    /**
     * Articles per parent as read() shows them; drafts the user may not write are left out.
     */
    fun readByParentIds(parentIds: List<ParentId>, authContext: AuthContext): Map<ParentId, List<ArticleDto>> {
        // Permission is checked once for every ancestor wiki of the requested parents before any
        // article is read.
        val wikiIds = ancestorService.getAncestorWikiIds(parentIds.toSet()).values.toSet()
        authContext.checkReadWikis(wikiIds)
        val byParent = articleService.readByParentIds(parentIds.toSet())
        // Keys follow the order of parentIds, duplicates collapse into one key, and a parent
        // without articles maps to an empty list.
        return parentIds.associateWith { parentId ->
            byParent[parentId].orEmpty().sortedBy { it.relativePosition }.mapNotNull {
                try {
                    // Each article goes through read() with preferDraft false, so an article that
                    // only has a draft requires write permission; when that check throws
                    // NotAllowedException the article is dropped instead of failing the whole
                    // batch.
                    read(it.id, false, authContext)
                } catch (e: NotAllowedException) {
                    null
                }
            }
        }
    }

    fun readArticleVersions(articleIds: List<ArticleId>, authContext: AuthContext): Map<ArticleId, List<ArticleVersionDto>> {
        authContext.checkReadArticleVersionHistory(articleService.readByIds(articleIds.toSet()).values.map { it.wikiId }.toSet())
        // Only published versions are read, so drafts never appear in this history.
        val versions = articleService.readPublishedVersions(articleIds.toSet())
        val profiles = profileService.readByIds(versions.map { it.modifiedBy }.toSet()).mapValues { ProfileDto.toDto(it.value) }
        // groupBy creates entries only for articles with at least one published version; requested
        // articles without any are absent from the map.
        return versions.groupBy({ it.articleId }, { it.toDto(profiles[it.modifiedBy]) })
    }

    fun readHeadings(articleIds: List<ArticleId>, authContext: AuthContext): Map<ArticleId, List<ArticleHeadingDto>> {
        // Permission is checked for the wikis of the articles found, then headings are mapped per
        // article; articles without headings have no entry.
        authContext.checkReadWikis(articleService.readByIds(articleIds.toSet()).values.map { it.wikiId }.toSet())
        return articleService.readHeadings(articleIds.toSet()).mapValues { (_, headings) -> headings.map { ArticleHeadingDto.toDto(it) } }
    }

    fun countArticlesForWikis(wikiIds: List<WikiId>, authContext: AuthContext): Map<WikiId, Int> {
        // The counts come straight from the article service for the deduplicated wiki ids.
        authContext.checkReadWikis(wikiIds.toSet())
        return articleService.countByWikiIds(wikiIds.toSet())
    }

    /**
     * Page is zero-based, size defaults to 20; articles of wikis the user may no longer read are
     * left out.
     */
    fun readSubscribedArticles(page: Int?, size: Int?, authContext: AuthContext): List<ArticleWithTitleDto> =
        articleService.readBySubscriber(authContext.user, page ?: 0, size ?: 20)
            .filter { runCatching { authContext.checkReadWiki(it.wikiId) }.isSuccess }

    /**
     * Maps the GraphQL input field by field onto the parameter-based create, including the draft
     * flag.
     */
    fun create(input: CreateArticleInput, authContext: AuthContext): ArticleDto =
        create(input.parentId, input.title, input.content, input.textContent, input.draft, authContext)

    /**
     * Notifies subscribers, as the REST update does by default.
     */
    fun update(articleId: ArticleId, input: UpdateArticleInput, authContext: AuthContext): ArticleDto =
        update(articleId, input.title, input.content, input.textContent, input.draft, true, authContext).article
}
