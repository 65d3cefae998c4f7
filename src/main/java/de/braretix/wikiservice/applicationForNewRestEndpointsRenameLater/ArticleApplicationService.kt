package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater

import de.braretix.wikiservice.application.UserInfoApplicationService
import de.braretix.wikiservice.application.model.ProfileDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.ArticleDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.ArticleHeadingDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.ArticleVersionDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.PageDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.toPageDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.business.AncestorService
import de.braretix.wikiservice.business.ArticleService
import de.braretix.wikiservice.business.DeletionService
import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.business.SubscriptionService
import de.braretix.wikiservice.business.exceptions.ArticleNotFoundException
import de.braretix.wikiservice.business.exceptions.ArticleVersionNotFoundException
import de.braretix.wikiservice.business.model.Article
import de.braretix.wikiservice.business.model.ArticleVersion
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ParentId
import java.time.Clock
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Application service for methods that are used by the new REST endpoints.
 */
@Service("ArticleApplicationServiceForNewRestEndpoint")
class ArticleApplicationService(
    private val articleService: ArticleService,
    private val ancestorService: AncestorService,
    private val profileService: ProfileService,
    private val userInfoApplicationService: UserInfoApplicationService,
    private val subscriptionService: SubscriptionService,
    private val deletionService: DeletionService,
    private val clock: Clock,
    @Value("\${service.maxArticleEditingTokenDurationSec:28800}")
    private val maxEditingTokenDuration: Long
) {

    /**
     * Reads the [ArticleDto] for the given [ArticleId].
     *
     * @param preferDraft Indicates if the draft or the published [ArticleVersion] should be returned.
     * @throws ArticleNotFoundException if neither a draft version nor a published version exists for the given article.
     * @return The [ArticleDto] built from the chosen [ArticleVersion].
     */
    fun read(articleId: ArticleId, preferDraft: Boolean, authContext: AuthContext): ArticleDto {
        val article = articleService.read(articleId)
        val publishedVersion = articleService.findLatestPublishedArticleVersion(articleId)
        val draftVersion = articleService.findDraftArticleVersion(articleId)
        // The draft wins when the caller asks for it, and also when no published version exists,
        // so a never-published article is still readable as a draft.
        if (draftVersion != null && (preferDraft || publishedVersion == null)) {
            // Drafts need write permission, not just read permission, so readers without write
            // access get the published version or a failure.
            authContext.checkWriteWiki(article.wikiId)
            return articleToDto(article, draftVersion, draftVersion, authContext)
        }

        // Reached with no draft and no published version, or with only a draft but without asking
        // for it being impossible here, since that case returned above.
        if (publishedVersion == null) {
            throw ArticleNotFoundException(articleId)
        }
        authContext.checkReadWiki(article.wikiId)
        return articleToDto(article, publishedVersion, draftVersion, authContext)
    }

    /**
     * Creates a new [Article] within the wiki below the parent. The id of the parent may either be a
     * [de.braretix.wikiservice.model.SpaceId] or an [ArticleId].
     */
    fun create(
        parentId: ParentId,
        title: String,
        content: String,
        textContent: String,
        isDraft: Boolean,
        authContext: AuthContext
    ): ArticleDto {
        val wikiId = ancestorService.getAncestorWikiId(parentId)
        // The position is taken before the permission check, so a refused caller still triggers
        // the lookup but nothing is written.
        val nextPosition = ancestorService.getNextPositionForParent(parentId)
        authContext.checkWriteWiki(wikiId)
        val createdArticle =
            articleService.create(parentId, wikiId, title, content, textContent, authContext.user, nextPosition, isDraft)
        // A new draft has only a draft version, so it is passed both as the shown version and as
        // the draft id.
        return if (isDraft) {
            val draftVersion = articleService.getDraftArticleVersion(createdArticle.id)
            articleToDto(createdArticle, draftVersion, draftVersion, authContext)
        } else {
            val publishedArticleVersion = articleService.getLatestPublishedArticleVersion(createdArticle.id)
            articleToDto(createdArticle, publishedArticleVersion, null, authContext)
        }
    }

    /**
     * Updates the article with the given id and returns it as [ArticleDto], including the [ArticleVersionId] of the
     * draft version if it exists.
     */
    @Transactional
    fun update(
        articleId: ArticleId,
        title: String,
        content: String,
        textContent: String,
        isDraft: Boolean,
        authContext: AuthContext
    ): ArticleDto {
        val article = articleService.read(articleId)
        authContext.checkWriteWiki(article.wikiId)
        val updatedArticle = articleService.update(article.id, title, content, textContent, authContext.user, isDraft)
        // Falls back to the draft when nothing is published yet, so an update of a never-published
        // article still has a version to show.
        val publishedArticleVersion = articleService.getLatestPublishedOrDraftArticleVersion(updatedArticle.id)
        val draftVersion = articleService.findDraftArticleVersion(updatedArticle.id)
        // The article read before the update is used for the DTO, so article-level fields reflect
        // the state before this call.
        return articleToDto(article, publishedArticleVersion, draftVersion, authContext)
    }

    /**
     * Moves an [Article] to another parent. The parent may either be a [de.braretix.wikiservice.model.SpaceId] or
     * an [ArticleId].
     */
    @Transactional
    fun move(
        articleId: ArticleId,
        toParent: ParentId,
        authContext: AuthContext
    ): ArticleDto {
        val article = articleService.read(articleId)
        val toWikiId = ancestorService.getAncestorWikiId(toParent)
        // The check needs both the source wiki and the target wiki, because a move may cross
        // wikis.
        authContext.checkMoveWikiContent(article.wikiId, toWikiId)
        ancestorService.moveArticle(articleId, toParent, authContext.user)
        // Read again after the move so the DTO carries the new parent and wiki.
        val updatedArticle = articleService.read(articleId)
        // This requires a published version; moving a draft-only article fails here, after the
        // move has already run inside this transaction.
        val publishedArticleVersion = articleService.getLatestPublishedArticleVersion(updatedArticle.id)
        val draftVersion = articleService.findDraftArticleVersion(publishedArticleVersion.articleId)
        return articleToDto(updatedArticle, publishedArticleVersion, draftVersion, authContext)
    }

    /**
     * Deletes the [Article] with the given [articleId] from the wiki.
     *
     * @throws ArticleVersionNotFoundException if neither a draft version nor a published version exists for the given
     * article.
     *
     * @return [ArticleDto] of the deleted article.
     */
    @Transactional
    fun delete(
        articleId: ArticleId,
        authContext: AuthContext
    ): ArticleDto =
        withWriteCheck(authContext, articleId) { article ->
            val publishedArticleVersion = articleService.findLatestPublishedArticleVersion(articleId)
            val draftVersion = articleService.findDraftArticleVersion(articleId)

            // Checked before any deletion is recorded, so an article without versions is left
            // untouched.
            if (publishedArticleVersion == null && draftVersion == null) {
                throw ArticleVersionNotFoundException()
            }

            // The deletion record is created first and handed to the article deletion so that both
            // belong to the same deletion.
            val deletion = deletionService.create(articleId, authContext.user)
            articleService.delete(articleId, deletion, authContext.user)
            when {
                // The published version is preferred for the returned DTO; the draft is shown only
                // when nothing was published.
                publishedArticleVersion != null -> articleToDto(article, publishedArticleVersion, draftVersion, authContext)
                draftVersion != null -> articleToDto(article, draftVersion, draftVersion, authContext)
                else -> throw ArticleVersionNotFoundException()
            }
        }

    /**
     * Returns an empty list when the article has no headings entry.
     */
    fun readHeadingsOfArticle(articleId: ArticleId, authContext: AuthContext): List<ArticleHeadingDto> {
        val wikiId = articleService.read(articleId).wikiId
        authContext.checkReadWiki(wikiId)

        return articleService.readHeadings(setOf(articleId))[articleId]
            ?.map(ArticleHeadingDto::toDto)
            ?: emptyList()
    }

    /**
     * Updates an [Article]'s editing token with the activity of the user.
     */
    fun updateEditingToken(articleId: ArticleId, authContext: AuthContext): Boolean =
        withWriteCheck(authContext, articleId) { article ->
            articleService.updateEditingToken(article.id, authContext.user)
        }

    /**
     * Deletes an [Article]'s editing token.
     *
     * @param articleId Id of the affected [Article].
     */
    fun deleteEditingToken(articleId: ArticleId, authContext: AuthContext): Boolean =
        withWriteCheck(authContext, articleId) { article ->
            articleService.deleteEditingToken(article.id, authContext.user)
        }

    /**
     * Reads one page of history information about the published [ArticleVersion]s of the given [Article], each with
     * the profile of the user who modified it.
     *
     * @param pageSize Parameter to request pageSize version history entries.
     * @param page Parameter to request the number of the page.
     *
     * @return [PageDto] containing the version history entries as [ArticleVersionDto]s.
     */
    fun readArticleVersions(
        articleId: ArticleId,
        page: Int,
        pageSize: Int,
        authContext: AuthContext
    ): PageDto<ArticleVersionDto> {
        // The lookup by set yields no wiki for an unknown id, so the history check then runs on an
        // empty set instead of failing with not-found.
        val wikiId = articleService.readByIds(setOf(articleId)).values.map(Article::wikiId)
        authContext.checkReadArticleVersionHistory(wikiId.toSet())

        val versions = articleService.readPublishedVersionPage(
            articleId = articleId,
            page = page,
            pageSize = pageSize
        )

        // Each modifier is looked up only once, however many versions on the page they changed.
        val userIds = versions.map { it.modifiedBy }.toSet()
        val versionModifiers = profileService.readByIds(userIds).mapValues { ProfileDto.toDto(it.value) }

        // A modifier whose profile is not returned is passed as null to the version DTO.
        return versions
            .map { ArticleVersionDto.toDto(it, versionModifiers[it.modifiedBy]) }
            .toPageDto()
    }

    /**
     * Reads the [ArticleDto] by the given [versionId].
     */
    fun readArticleByVersionId(versionId: ArticleVersionId, authContext: AuthContext): ArticleDto {
        val articleVersion = articleService.getArticleVersion(versionId)
        val article = articleService.read(articleVersion.articleId)

        // As in read, a draft version needs write permission while a published one needs only read
        // permission.
        if (articleVersion.isDraft)
            authContext.checkWriteWiki(article.wikiId)
        else
            authContext.checkReadWiki(article.wikiId)

        val draftVersion = articleService.findDraftArticleVersion(articleVersion.articleId)

        return articleToDto(article, articleVersion, draftVersion, authContext)
    }

    private fun articleToDto(
        article: Article,
        articleVersion: ArticleVersion,
        draftVersion: ArticleVersion?,
        authContext: AuthContext
    ) : ArticleDto {
        val subscription = subscriptionService.readArticle(article.id, authContext.user)
        // The editing user may be absent, so it is left out of the lookup with setOfNotNull.
        val profiles = profileService.readByIds(
            setOfNotNull(article.editingStartedBy, articleVersion.modifiedBy)
        )

        // For example, with the default of 28800 seconds, an editing token counts for at most
        // eight hours.
        return ArticleDto.toDto(
            article = article,
            articleVersion = articleVersion,
            draftArticleVersionId = draftVersion?.id,
            clock = clock,
            maxEditingTokenDuration = maxEditingTokenDuration,
            lastAuthor = with(checkNotNull(profiles[articleVersion.modifiedBy])) { ProfileDto.toDto(this) },
            startedBy = profiles[article.editingStartedBy]?.let { ProfileDto.toDto(it) },
            userInfo = userInfoApplicationService.getUserInfo(article.wikiId, authContext),
            isSubscribed = subscription.isSubscribed
        )
    }

    /**
     * Loads the article and checks write permission on its wiki before the block runs, so the
     * block never sees an article the caller may not change.
     */
    private fun <T> withWriteCheck(authContext: AuthContext, articleId: ArticleId, block: (Article) -> T): T {
        val article = articleService.read(articleId)
        authContext.checkWriteWiki(article.wikiId)
        return block(article)
    }
}
