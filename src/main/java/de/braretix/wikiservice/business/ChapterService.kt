/*
 * Reads, creates, updates and deletes wiki chapters through ChapterRepository, and turns each
 * DbChapter into the Chapter model with DbChapter.toChapter. Writes follow one pattern: persist
 * with saveAndFlush or a bulk repository delete, mark the ancestors as edited through
 * AncestorService, and register ChapterModifiedEvent publication with TransactionUtils.afterCommit
 * so listeners only hear of changes once the transaction commits. The delete methods pass a
 * DeletionId to the repository and to ArticleService, and removeDeletedChapters later removes rows
 * by a set of such ids.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.business.exceptions.EmptyChapterTitleException
import de.braretix.wikiservice.business.model.Chapter
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ChapterModifiedEvent
import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.ChapterRepository
import de.braretix.wikiservice.persistence.model.DbChapter
import de.braretix.wikiservice.util.TransactionUtils
import de.braretix.wikiservice.util.mapToSet
import org.apache.commons.lang3.StringUtils
import org.springframework.context.ApplicationEventPublisher
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.Instant
import java.util.UUID
import java.util.stream.Stream

@Service
class ChapterService(
  private val chapterRepository: ChapterRepository,
  private val articleService: ArticleService,
  private val ancestorService: AncestorService,
  private val transactionUtils: TransactionUtils,
  private val applicationEventPublisher: ApplicationEventPublisher
) {
  /**
   * Sorting by id ascending keeps page boundaries stable between calls, and page is zero-based as
   * in PageRequest.of, so page 2 with limit 20 covers rows 40 to 59.
   */
  @Transactional(readOnly = true)
  fun readBySubscriber(subscriber: ProfileId, page: Int, limit: Int): List<Chapter> =
    chapterRepository.findAllBySubscriber(subscriber.id, PageRequest.of(page, limit, Sort.by(Sort.Direction.ASC, "id")))
      .get()
      .map { DbChapter.toChapter(it) }
      .toList()

  @Transactional
  fun read(chapterId: ChapterId): Chapter =
    chapterRepository.getReferenceById(chapterId.id)
      .let { DbChapter.toChapter(it) }

  fun streamAllIds(): Stream<UUID> =
    chapterRepository.streamAllIds()

  @Transactional
  fun exists(chapterId: ChapterId): Boolean =
    chapterRepository.existsById(chapterId.id)

  /**
   * Ids without a stored chapter are simply absent from the returned map.
   */
  fun readByIds(ids: Set<ChapterId>): Map<ChapterId, Chapter> =
    // short-cut to avoid an additional query
    if (ids.isEmpty()) {
      emptyMap()
    } else {
      chapterRepository.findByIds(ids.mapToSet { it.id }).map { DbChapter.toChapter(it) }
        .associateBy { it.id }
    }

  /**
   * Every requested parent becomes a key, with an empty list when the repository returned nothing
   * for it.
   */
  fun readByParentIds(parentIds: Set<ParentId>): Map<ParentId, List<Chapter>> {
    val fromDB = chapterRepository.findByParentIds(parentIds.mapToSet { it.id })
    return parentIds.associateWith { parentId ->
      (fromDB[parentId] ?: emptyList())
        .map { DbChapter.toChapter(it) }
    }
  }

  fun countByWikiIds(wikiIds: Set<WikiId>): Map<WikiId, Int> {
    val countsByWiki = chapterRepository.countByWikiIds(wikiIds.mapToSet { it.id })
      .mapKeys { WikiId(it.key) }
    // Wikis with no chapters map to 0, and each Long count is narrowed with toInt.
    return wikiIds.associateWith { countsByWiki.getOrDefault(it, 0L).toInt() }.toMap()
  }

  @Transactional
  fun create(wiki: WikiId, parentId: ParentId, title: String, creator: ProfileId, position: Int): Chapter {
    if (title.isBlank())
      throw EmptyChapterTitleException()
    // normalizeSpace trims the title and collapses inner whitespace runs, so "  My   Title " is
    // stored as "My Title".
    val chapter = chapterRepository.saveAndFlush(
      DbChapter(
        UUID.randomUUID(),
        wiki.id,
        parentId.type(),
        parentId.id,
        StringUtils.normalizeSpace(title),
        creator.id,
        relativePosition = position
      )
    )
      .let { DbChapter.toChapter(it) }
    // checkNotNull throws IllegalStateException if the flushed chapter has no updatedAt.
    ancestorService.updateEditedStatusForAncestors(chapter.parentId, checkNotNull(chapter.updatedAt), chapter.modifiedBy)
    // Publishing only after commit keeps listeners from seeing a change that is later rolled back.
    transactionUtils.afterCommit {
      applicationEventPublisher.publishEvent(ChapterModifiedEvent(chapter.id))
    }
    return chapter
  }

  @Transactional
  fun update(id: ChapterId, title: String?, updater: ProfileId, chapterWasMoved: Boolean = false): Chapter {
    if (title != null && title.isBlank())
      throw EmptyChapterTitleException()
    val chapter = chapterRepository.getReferenceById(id.id)
    // && binds tighter than ||, so this reads as (a non-null title differing from the stored one
    // after trim) or a move, and a null title never counts as a rename.
    return if (title != null && title.trim() != chapter.title || chapterWasMoved) {
      if (title != null) {
        chapter.title = StringUtils.normalizeSpace(title)
      }
      chapter.modifiedBy = updater.id
      chapterRepository.saveAndFlush(chapter).let { DbChapter.toChapter(it) }
        .also {
          ancestorService.updateEditedStatusForAncestors(it.parentId, it.updatedAt, it.modifiedBy)
          transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(ChapterModifiedEvent(it.id))
          }
        }
    } else {
      // With nothing changed, nothing is saved and no ancestor update or event happens.
      DbChapter.toChapter(chapter)
    }
  }

  @Transactional
  fun delete(chapterId: ChapterId, deletionId: DeletionId, deleter: ProfileId) {
    val chapterToDelete = chapterRepository.getReferenceById(chapterId.id).let { DbChapter.toChapter(it) }
    // The parentId is read before any rows are deleted, and the ancestors are stamped with the
    // current time and the deleter.
    ancestorService.updateEditedStatusForAncestors(chapterToDelete.parentId, Instant.now(), deleter)

    // The set holds the chapter and all its descendants, so the whole subtree is deleted with one
    // deletionId.
    val chapterIdsToDelete = setOf(chapterId.id)
      .union(findDescendantChapterIdsByChapterId(chapterId).mapToSet { it.id })

    chapterRepository.deleteByIds(chapterIdsToDelete, deletionId.id)
    transactionUtils.afterCommit {
      chapterIdsToDelete.forEach { id ->
        applicationEventPublisher.publishEvent(ChapterModifiedEvent(ChapterId(id)))
      }
    }
    // Articles under any deleted chapter get the same deletionId as the chapters.
    articleService.deleteByParentIds(chapterIdsToDelete.mapToSet { ChapterId(it) }, deletionId)
  }

  fun findDescendantChapterIdsByChapterId(chapterId: ChapterId): Set<ChapterId> =
    chapterRepository.findAllDescendantChapterIds(chapterId.id).map { ChapterId(it) }.toSet()

  @Transactional
  fun deleteWikiChapters(wikiId: WikiId, deletionId: DeletionId) {
    // Unlike delete, this neither updates ancestors nor touches articles, but it still sends one
    // event for each deleted chapter.
    val deletedChapters = chapterRepository.deleteByWikiId(wikiId.id, deletionId.id).mapToSet { ChapterId(it.id) }
    transactionUtils.afterCommit {
      deletedChapters.forEach { id ->
        applicationEventPublisher.publishEvent(ChapterModifiedEvent(id))
      }
    }
  }

  @Transactional
  fun removeDeletedChapters(deletionIds: Set<DeletionId>) {
    chapterRepository.deleteAllByDeletionIds(deletionIds.mapToSet { it.id })
  }

  /**
   * Unlike readByIds, this queries the repository even when the set is empty.
   */
  fun getChaptersByIds(chapterIds: Set<ChapterId>): Map<ChapterId, Chapter> =
    chapterRepository.findByIds(chapterIds.mapToSet { it.id })
      .map { DbChapter.toChapter(it) }
      .associateBy { it.id }
}
