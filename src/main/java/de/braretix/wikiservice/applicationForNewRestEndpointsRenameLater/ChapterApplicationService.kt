package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater

import de.braretix.wikiservice.application.UserInfoApplicationService
import de.braretix.wikiservice.application.model.ProfileDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.ChapterContentDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.ChapterDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.ContentCountDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.CreateOrUpdateChapterDto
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

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service("ChapterApplicationServiceForNewRestEndpoint")
class ChapterApplicationService(
  private val chapterService: ChapterService,
  private val articleService: ArticleService,
  private val profileService: ProfileService,
  private val userInfoApplicationService: UserInfoApplicationService,
  private val subscriptionService: SubscriptionService,
  private val tableOfContentsService: TableOfContentsService,
  private val ancestorService: AncestorService,
  private val deletionService: DeletionService,
  @param:Value("\${service.maxChapterNestingDepth:5}")
  private val maxChapterDepth: Int
) {

  fun read(chapterId: ChapterId, authContext: AuthContext): ChapterDto {
    val chapter = chapterService.read(chapterId)
    // Read permission is checked after loading because the wiki id comes from the chapter itself.
    authContext.checkReadWiki(chapter.wikiId)
    return chapter.toChapterDto(authContext)
  }

  fun getContentCount(chapterId: ChapterId, authContext: AuthContext): ContentCountDto {
    val chapter = chapterService.read(chapterId)
    authContext.checkReadWiki(chapter.wikiId)
    val chapterIds = chapterService.findDescendantChapterIdsByChapterId(chapterId)
    // The chapter itself is added to its descendants so articles directly under it are counted
    // too; the chapter count excludes it, so a chapter with no subchapters reports 0 chapters.
    val articleCount = articleService.countByParentIds(chapterIds.union(setOf(chapterId)))
    return ContentCountDto(chapters = chapterIds.size, articles = articleCount)
  }

  fun create(chapter: CreateOrUpdateChapterDto, authContext: AuthContext): ChapterDto {
    val parentId = chapter.parentId
    val wikiId = ancestorService.getAncestorWikiId(parentId)
    authContext.checkWriteWiki(wikiId)
    // The position and the depth check both look at the parent, and both run before the chapter is
    // created, so a parent that is too deep stops creation.
    val position = ancestorService.getNextPositionForParent(parentId)
    ancestorService.checkMaxNestingDepthOfNewChapter(parentId)
    return chapterService.create(wikiId, parentId, chapter.title, authContext.user, position)
      .toChapterDto(authContext)
  }

  fun update(
    chapterId: ChapterId,
    chapter: CreateOrUpdateChapterDto,
    authContext: AuthContext
  ): ChapterDto {
    val wikiId = ancestorService.getAncestorWikiId(chapterId)
    val toWikiId = ancestorService.getAncestorWikiId(chapter.parentId)
    // Moving across wikis needs the move permission on both wikis; staying in the same wiki only
    // needs write access to it.
    if (toWikiId != wikiId) {
      authContext.checkMoveWikiContent(wikiId, toWikiId)
    } else {
      authContext.checkWriteWiki(wikiId)
    }
    // The move runs before the title update so the update can be told whether the parent changed.
    val chapterWasMoved = ancestorService.moveChapter(chapterId, chapter.parentId, authContext.user)
    return chapterService
      .update(chapterId, chapter.title, authContext.user, chapterWasMoved)
      .toChapterDto(authContext)
  }

  fun delete(chapterId: ChapterId, authContext: AuthContext): ChapterDto {
    val chapter = chapterService.read(chapterId)
    authContext.checkWriteWiki(chapter.wikiId)
    val deletionId = deletionService.create(chapterId, authContext.user)
    chapterService.delete(chapterId, deletionId, authContext.user)
    // The DTO is built from the chapter read before deletion, so the response still describes the
    // removed chapter.
    return chapter.toChapterDto(authContext)
  }

  private fun Chapter.toChapterDto(authContext: AuthContext): ChapterDto {
    val isSubscribed = subscriptionService.readChapter(id, authContext.user).isSubscribed
    val profiles = profileService.readByIds(setOfNotNull(modifiedBy))
    val chapterContent = ChapterContentDto(
      wikiId = wikiId,
      parentChapterId = id,
      maxNestingDepth = maxChapterDepth,
      tableOfContentsElements =
        tableOfContentsService.getSortedTOCElements(id, wikiId, authContext)
    )
    return ChapterDto.toDto(
      chapter = this,
      chapterContentDto = chapterContent,
      modifiedBy = ProfileDto.toDto(checkNotNull(profiles[modifiedBy])),
      allowedActions = userInfoApplicationService.getUserInfo(wikiId, authContext),
      isSubscribed = isSubscribed
    )
  }
}
