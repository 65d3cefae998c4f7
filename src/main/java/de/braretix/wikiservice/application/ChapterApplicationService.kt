/*
 * Serves the chapter use cases (read, content count, create, update or move, delete, subscribed
 * list, child lookup and per-wiki counts) by resolving the owning wiki, checking the caller's
 * rights on it through AuthContext, and then calling the business services. The wiki comes from
 * the stored chapter, or from an ancestor lookup when only a parent id is known. Every returned
 * chapter passes through the private toChapterDto, which gathers subscription state, the last
 * modifier's profile, the sorted table of contents, user info and an optional translation.
 */
package de.braretix.wikiservice.application

import de.braretix.wikiservice.application.model.ChapterContentDto
import de.braretix.wikiservice.application.model.ChapterDto
import de.braretix.wikiservice.application.model.ContentCountDto
import de.braretix.wikiservice.application.model.CreateOrUpdateChapterDto
import de.braretix.wikiservice.application.model.ProfileDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.business.AncestorService
import de.braretix.wikiservice.business.ArticleService
import de.braretix.wikiservice.business.ChapterService
import de.braretix.wikiservice.business.DeletionService
import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.business.SubscriptionService
import de.braretix.wikiservice.business.TableOfContentsService
import de.braretix.wikiservice.business.model.Chapter
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.TranslationService

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

/**
 * The nesting-depth limit comes from service.maxChapterNestingDepth and falls back to 5 when that
 * property is unset; it is only handed to clients inside the content DTO.
 */
@Service
class ChapterApplicationService(
    private val chapterService: ChapterService,
    private val articleService: ArticleService,
    private val profileService: ProfileService,
    private val userInfoApplicationService: UserInfoApplicationService,
    private val subscriptionService: SubscriptionService,
    private val tableOfContentsService: TableOfContentsService,
    private val ancestorService: AncestorService,
    private val deletionService: DeletionService,
    private val translationService: TranslationService,
    @Value("\${service.maxChapterNestingDepth:5}") private val maxChapterDepth: Int,
) {

    /**
     * The chapter is loaded before the permission check because the read check needs its wikiId; a
     * null translationLanguage leaves the chapter untranslated.
     */
    fun read(chapterId: ChapterId, translationLanguage: String?, authContext: AuthContext): ChapterDto {
        val chapter = chapterService.read(chapterId)
        authContext.checkReadWiki(chapter.wikiId)
        return toChapterDto(chapter, authContext, translationLanguage)
    }

    /**
     * Same as the three-argument read with no translation language.
     */
    fun read(chapterId: ChapterId, authContext: AuthContext): ChapterDto = read(chapterId, null, authContext)

    fun getContentCount(chapterId: ChapterId, authContext: AuthContext): ContentCountDto {
        val chapter = chapterService.read(chapterId)
        authContext.checkReadWiki(chapter.wikiId)
        // The chapter count covers only descendants, but articles are counted under the
        // descendants plus the chapter itself. For example, a chapter with two sub-chapters gives
        // a chapter count of 2 and counts articles under 3 parents.
        val chapters = chapterService.findDescendantChapterIdsByChapterId(chapterId)
        val articleCount = articleService.countByParentIds(chapters + chapterId)
        return ContentCountDto(chapters.size.toLong(), articleCount)
    }

    fun create(chapter: CreateOrUpdateChapterDto, authContext: AuthContext): ChapterDto {
        val parentId = chapter.parentId
        // The wiki is derived from the parent, so write permission is checked on the wiki the new
        // chapter will join.
        val wikiId = ancestorService.getAncestorWikiId(parentId)
        authContext.checkWriteWiki(wikiId)
        // The next free position and the nesting-depth check are both evaluated before
        // chapterService.create stores anything.
        val position = ancestorService.getNextPositionForParent(parentId)
        ancestorService.checkMaxNestingDepthOfNewChapter(parentId)
        val result = chapterService.create(
            wiki = wikiId,
            parentId = parentId,
            title = chapter.title,
            creator = authContext.user,
            position = position,
        )
        return toChapterDto(result, authContext)
    }

    fun update(chapterId: ChapterId, chapter: CreateOrUpdateChapterDto, authContext: AuthContext): ChapterDto {
        // The old wiki comes from the chapter's current ancestry and the new one from the
        // requested parent. When they differ, a move check covering both wikis replaces the plain
        // write check.
        val oldWikiId = ancestorService.getAncestorWikiId(chapterId)
        val newWikiId = ancestorService.getAncestorWikiId(chapter.parentId)
        if (newWikiId != oldWikiId) {
            authContext.checkMoveWikiContent(oldWikiId, newWikiId)
        } else {
            authContext.checkWriteWiki(oldWikiId)
        }
        // moveChapter reports whether the parent actually changed, and update receives that flag.
        val chapterWasMoved = ancestorService.moveChapter(chapterId, chapter.parentId, authContext.user)
        val result = chapterService.update(
            id = chapterId,
            title = chapter.title,
            updater = authContext.user,
            chapterWasMoved = chapterWasMoved,
        )
        return toChapterDto(result, authContext)
    }

    fun delete(chapterId: ChapterId, authContext: AuthContext): ChapterDto {
        val chapter = chapterService.read(chapterId)
        authContext.checkWriteWiki(chapter.wikiId)
        // A deletion record is created first so that its id can be passed to the chapter deletion.
        // The returned DTO is built from the chapter as it was read before deleting.
        val deletionId = deletionService.create(chapterId, authContext.user)
        chapterService.delete(chapterId, deletionId, authContext.user)
        return toChapterDto(chapter, authContext)
    }

    private fun toChapterDto(
        chapter: Chapter,
        authContext: AuthContext,
        translationLanguage: String? = null
    ): ChapterDto {
        // The subscription state is specific to the calling user.
        val subscriptionState = subscriptionService.readChapter(chapter.id, authContext.user).subscriptionState
        // Only the last modifier's profile is loaded. If modifiedBy is null, or no profile exists
        // for it, checkNotNull in the mapping below throws IllegalStateException.
        val profiles = profileService.readByIds(setOfNotNull(chapter.modifiedBy))
        // parentId is the chapter's own id because the table of contents lists this chapter's
        // children, resolved with the same translation language.
        val chapterContent = ChapterContentDto(
            wikiId = chapter.wikiId,
            parentId = chapter.id,
            maxChapterDepth = maxChapterDepth,
            items = tableOfContentsService.getSortedTOCElements(
                chapter.id,
                chapter.wikiId,
                translationLanguage,
                authContext
            )
        )
        // The chapter itself is translated for the caller's tenant before mapping, while the
        // content, profile, user info and subscription state are built untranslated alongside it.
        return ChapterDto.toDto(
            translationService.translate(chapter, translationLanguage, authContext.tenantId),
            chapterContent,
            ProfileDto.toDto(checkNotNull(profiles[chapter.modifiedBy])),
                userInfoApplicationService.getUserInfo(chapter.wikiId, authContext),
                subscriptionState
        )
    }

    /**
     * Page is zero-based, size defaults to 20; chapters of wikis the user may no longer read are
     * left out.
     */
    fun readSubscribedChapters(page: Int?, size: Int?, authContext: AuthContext): List<ChapterDto> =
        chapterService.readBySubscriber(authContext.user, page ?: 0, size ?: 20)
            .filter { runCatching { authContext.checkReadWiki(it.wikiId) }.isSuccess }
            .map { toChapterDto(it, authContext) }

    fun getAllChildChapters(parentIds: List<ParentId>, authContext: AuthContext): Map<ParentId, List<ChapterDto>> {
        // Every wiki owning any of the requested parents is checked in one call before anything is
        // read. Duplicate parent ids collapse through toSet, and the result is keyed by parent.
        authContext.checkReadWikis(ancestorService.getAncestorWikiIds(parentIds.toSet()).values.toSet())
        return chapterService.readByParentIds(parentIds.toSet()).mapValues { (_, chapters) -> chapters.map { toChapterDto(it, authContext) } }
    }

    fun countChaptersForWikis(wikiIds: List<WikiId>, authContext: AuthContext): Map<WikiId, Int> {
        // Read rights on all listed wikis are checked once. Duplicates are removed before both the
        // check and the count.
        authContext.checkReadWikis(wikiIds.toSet())
        return chapterService.countByWikiIds(wikiIds.toSet())
    }
}
