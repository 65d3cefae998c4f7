/*
 * Resolves where chapters and articles sit in a wiki's tree and moves them within one wiki or
 * between wikis. loadAncestors fetches parent chains one level per query and then loads the root
 * wikis in a single call. getAncestors rebuilds each chain from that data, root first. The two
 * move methods use this chain to validate the target, find the target wiki and place the item
 * among its new siblings. They then save, touch the old and new ancestor chains through
 * updateEditedStatusForAncestors, and hand events to transactionUtils.afterCommit.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.business.exceptions.ChapterNestingException
import de.braretix.wikiservice.business.exceptions.ChapterNotFoundException
import de.braretix.wikiservice.business.exceptions.CircularyAncestryException
import de.braretix.wikiservice.business.exceptions.ParentNotFoundException
import de.braretix.wikiservice.business.exceptions.WikiNotFoundException
import de.braretix.wikiservice.business.model.Ancestor
import de.braretix.wikiservice.business.model.Chapter
import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.model.AbstractId
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleUpdatedEvent
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ChapterModifiedEvent
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.model.WikiModifiedEvent
import de.braretix.wikiservice.persistence.ArticleRepository
import de.braretix.wikiservice.persistence.ChapterRepository
import de.braretix.wikiservice.persistence.WikiRepository
import de.braretix.wikiservice.persistence.model.DbArticle.Companion.toArticle
import de.braretix.wikiservice.persistence.model.DbArticle.Companion.toDbArticle
import de.braretix.wikiservice.persistence.model.DbChapter.Companion.toChapter
import de.braretix.wikiservice.persistence.model.DbChapter.Companion.toDbChapter
import de.braretix.wikiservice.persistence.model.DbWiki.Companion.toWiki
import de.braretix.wikiservice.util.TransactionUtils

import java.time.Clock
import java.time.Instant
import java.util.UUID

import kotlin.math.max
import kotlin.math.min

import org.springframework.beans.factory.annotation.Value
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * maxChapterDepth defaults to 5 when service.maxChapterNestingDepth is unset; checkMaxNestingDepth
 * compares it with the target chain depth plus the moved subtree depth.
 */
@Service
class AncestorService(private val permissionService: PermissionService,
                               private val chapterRepository: ChapterRepository,
                               private val articleRepository: ArticleRepository,
                               private val wikiRepository: WikiRepository,
                               @Value("\${service.maxChapterNestingDepth:5}") private val maxChapterDepth: Int,
                               private val transactionUtils: TransactionUtils,
                               private val applicationEventPublisher: ApplicationEventPublisher,
                               private val clock: Clock
) {

    /**
     * Runs the batch lookup with a one-element set and picks this id's entry out of the result.
     */
    fun getAncestorWikiId(parentId: ParentId): WikiId {
        return getAncestorWikiIds(setOf(parentId))[parentId] ?: throw WikiNotFoundException(parentId as WikiId)
    }

    /**
     * All chapter ids are resolved in one repository call, and wiki ids map to themselves with no
     * database check. For example, {C1 in wiki W, W2} gives {C1→W, W2→W2}.
     */
    fun getAncestorWikiIds(parentIds: Set<ParentId>): Map<ParentId, WikiId> {
        val (chapterIds, wikiIds) = parentIds.groupByType()
        // load simple data from chapters: we don't need the whole chapter with all details in this use case
        val chapterAncestor = chapterRepository.findByIds(chapterIds.map { it.id }.toSet())
                .associate { ChapterId(it.id) to WikiId(it.wikiId) }
        // If any requested chapter was not returned, the whole lookup fails instead of returning a
        // partial map.
        chapterIds.forEach { if (it !in chapterAncestor) throw ChapterNotFoundException(it) }
        val wikiAncestor = wikiIds.associateWith { it }
        return wikiAncestor + chapterAncestor
    }

    /**
     * Returns a flat set of every non-deleted chapter and article whose wikiId matches, whatever
     * its depth in the tree.
     */
    fun getDescendants(wikiId: WikiId): Set<AbstractId> {
        val chapters = chapterRepository.findAllByWikiIdAndDeletionIdIsNull(wikiId.id).mapTo(mutableSetOf()) { ChapterId(it.id) }
        val articles = articleRepository.findAllByWikiIdAndDeletionIdIsNull(wikiId.id).mapTo(mutableSetOf()) { ArticleId(it.id) }
        return chapters + articles
    }

    fun getAncestors(firstAncestor: ParentId): List<Ancestor> {
        return getAncestors(setOf(firstAncestor))[firstAncestor] ?: emptyList()
    }

    /**
     * A single batch load serves all ids. Each chain is then followed through parentId until a
     * Wiki, whose parentId is null, ends it. The result includes the start id itself and is
     * ordered root first: for C2 under C1 under W it is [W, C1, C2]. A link that is absent from
     * the loaded data throws ParentNotFoundException.
     */
    fun getAncestors(firstAncestor: Set<ParentId>): Map<ParentId, List<Ancestor>> {
        val loadedAncestors = loadAncestors(firstAncestor)
        return firstAncestor.associateWith { articleParent ->
            val ancestors = mutableListOf<Ancestor>()
            var parentId: ParentId? = articleParent
            while (parentId != null) {
                val ancestor = loadedAncestors[parentId] ?: throw ParentNotFoundException(parentId)
                ancestors.add(0, ancestor) // we add the ancestor to the start so that the first item is the wiki item and the last the chapter that is the direct parent of the article
                parentId = ancestor.parentId
            }
            ancestors
        }
    }

    // a wiki is the root of the hierarchy and has no parent
    private val Ancestor.parentId: ParentId?
        get() = when (this) {
            is Chapter -> parentId
            is Wiki -> null
        }

    /**
     * Works breadth-first. Each round fetches every chapter of the current frontier in one query
     * and queues their parents. Wiki ids are collected along the way and fetched once at the end,
     * so the number of chapter queries equals the deepest chain length.
     */
    private fun loadAncestors(firstAncestors: Set<ParentId>): Map<ParentId, Ancestor> {
        if (firstAncestors.isEmpty()) {
            return emptyMap()
        }
        val loadedAncestors = mutableMapOf<ParentId, Ancestor>()
        var nextParentIds: Set<ParentId> = firstAncestors
        val parentWikiIds = mutableSetOf<WikiId>()
        while (nextParentIds.isNotEmpty()) {
            val (chapterIds, wikiIds) = nextParentIds.groupByType()
            parentWikiIds.addAll(wikiIds)
            // Once only wiki ids are left there is nothing more to fetch, so the loop ends.
            if (chapterIds.isEmpty()) {
                nextParentIds = emptySet()
                continue
            }
            val chapters = chapterRepository.findByIds(chapterIds.map { it.id }.toSet())
                    .mapTo(mutableSetOf()) { it.toChapter() }
            loadedAncestors.putAll(chapters.associateBy { it.id })
            // Parents that are already loaded are dropped from the frontier. This avoids fetching
            // shared parents twice and stops the loop when chapters point back at each other.
            nextParentIds = chapters.map { it.parentId }.filterTo(mutableSetOf()) { it !in loadedAncestors }
        }
        // Ids that the repositories do not return are simply absent from the map, and getAncestors
        // turns the gap into ParentNotFoundException.
        loadedAncestors.putAll(wikiRepository.findByIds(parentWikiIds.map { it.id }.toSet())
                .mapKeys { (id, _) -> WikiId(id) }
                .mapValues { (_, dbWiki) -> dbWiki.toWiki() })
        return loadedAncestors
    }

    /**
     * Any ParentId that is neither a WikiId nor a ChapterId throws IllegalArgumentException.
     */
    private fun Set<ParentId>.groupByType(): Pair<Set<ChapterId>, Set<WikiId>> {
        val chapterIds = mutableSetOf<ChapterId>()
        val wikiIds = mutableSetOf<WikiId>()
        for (it in this) {
            when (it) {
                is WikiId -> wikiIds += it
                is ChapterId -> chapterIds += it
                else -> throw IllegalArgumentException("Unsupported parent type: ${it.type()}")
            }
        }
        return Pair(chapterIds, wikiIds)
    }

    @Transactional
    fun updateEditedStatusForAncestors(parentId: ParentId, updatedAt: Instant, updatedBy: ProfileId) {
        updateEditedStatusForAncestors(setOf(parentId), updatedAt, updatedBy)
    }

    /**
     * Marks every chapter and wiki on the chains of the given ids, including the ids themselves,
     * with updatedBy and updatedAt. Chapters are updated in one call and wikis in one call each.
     */
    @Transactional
    fun updateEditedStatusForAncestors(parentIds: Set<ParentId>, updatedAt: Instant, updatedBy: ProfileId) {
        val ancestorIds = getAncestors(parentIds).asIterable().flatMap { it.value }.map { ancestor -> ancestor.id }.toSet()
        val (parentChaptersIds, parentWikiIds) = ancestorIds.groupByType()
        chapterRepository.setUpdatedStatus(parentChaptersIds.map { it.id }.toSet(), updatedBy.id, updatedAt)
        parentWikiIds.forEach {
            wikiRepository.setUpdatedStatus(it.id, updatedBy.id, updatedAt)
        }
        // Events are handed to transactionUtils.afterCommit and are not published inline.
        transactionUtils.afterCommit {
            parentWikiIds.forEach { applicationEventPublisher.publishEvent(WikiModifiedEvent(it)) }
            parentChaptersIds.forEach { applicationEventPublisher.publishEvent(ChapterModifiedEvent(it)) }
        }
    }

    /**
     * Returns false and changes nothing when the target is null or is the current parent.
     * Otherwise it validates, moves the chapter and its whole subtree, saves and returns true.
     */
    @Transactional
    fun moveChapter(chapterId: ChapterId, toParent: ParentId?, updater: ProfileId): Boolean {
        val chapter = chapterRepository.getReferenceById(chapterId.id).toChapter()
        val oldParentId = chapter.parentId
        // Compares the parent by id and type, not by object equality.
        if (toParent == null || toParent.id == chapter.parentId.id && toParent.type() == chapter.parentId.type()) {
            return false
        }

        // Validation runs before any entity is changed, so a rejected move leaves no partial
        // writes.
        checkValidMove(toParent, chapter.id)

        val toWikiId: WikiId = getAncestorWikiId(toParent)
        val chaptersToUpdate = mutableSetOf<Chapter>()
        // For a move across wikis, every descendant chapter and every article under the chapter or
        // its descendants gets the target wikiId. Each such article's permissions are removed and
        // then re-added for the target wiki.
        if (toWikiId != chapter.wikiId) {
            // apply changes the loaded chapters in place, so the same objects are saved and get
            // events later.
            val updatedChapters = getDescendantChapters(chapter.wikiId, chapterId).map { it.apply { wikiId = toWikiId } }
            chaptersToUpdate.addAll(updatedChapters)
            val parentIds = updatedChapters.map { it.id }.toSet() + chapterId
            val updatedArticles = articleRepository.findByParentIds(parentIds.map { it.id }.toSet())
                    .values.flatten().map { it.apply { wikiId = toWikiId.id } }.map { it.toArticle() }
            if (updatedArticles.isNotEmpty()) {
                articleRepository.saveAll(updatedArticles.map { it.toDbArticle() })
                updatedArticles.forEach { updatedArticle ->
                    permissionService.removePermissionsForDeletedArticle(updatedArticle.id)
                    permissionService.addPermissionItemForNewArticle(updatedArticle.id, toWikiId)
                }
                transactionUtils.afterCommit {
                    updatedArticles.forEach { applicationEventPublisher.publishEvent(ArticleUpdatedEvent(it.id)) }
                }
            }
            chapter.wikiId = toWikiId
            // Across wikis the chapter is placed before all existing siblings; within a wiki it is
            // appended after them.
            chapter.relativePosition = getPreviousPositionForParent(toParent)
        } else {
            chapter.relativePosition = getNextPositionForParent(toParent)
        }
        chapter.parentId = toParent
        chaptersToUpdate.add(chapter)
        // Saves the moved chapter together with any descendants updated above in one call.
        chapterRepository.saveAll(chaptersToUpdate.map { it.toDbChapter() })
        // Both the old and the new parent chains are touched, so the source and the target both
        // show the edit.
        updateEditedStatusForAncestors(setOf(oldParentId, toParent), Instant.now(clock), updater)
        transactionUtils.afterCommit {
            chaptersToUpdate.forEach { applicationEventPublisher.publishEvent(ChapterModifiedEvent(it.id)) }
        }
        return true
    }

    /**
     * Follows the same steps as moveChapter for a single article. Here the unchanged-parent check
     * uses plain id equality, not a comparison of id and type.
     */
    @Transactional
    fun moveArticle(articleId: ArticleId, toParent: ParentId?, updater: ProfileId): Boolean {
        val article = articleRepository.getReferenceById(articleId.id).toArticle()
        val oldParentId = article.parentId
        // The same rules as in moveChapter apply, but there is no subtree to carry
        // along.
        if (toParent != null && toParent != article.parentId) {

            checkValidMove(toParent, article.id)

            val wikiId: WikiId = getAncestorWikiId(toParent)
            if (wikiId != article.wikiId) {
                article.wikiId = wikiId
                article.relativePosition = getPreviousPositionForParent(toParent)
                permissionService.removePermissionsForDeletedArticle(articleId)
                permissionService.addPermissionItemForNewArticle(articleId, wikiId)
            } else {
                article.relativePosition = getNextPositionForParent(toParent)
            }
            article.parentId = toParent
            articleRepository.save(article.toDbArticle())
            updateEditedStatusForAncestors(setOf(oldParentId, toParent), Instant.now(clock), updater)
            transactionUtils.afterCommit {
                applicationEventPublisher.publishEvent(ArticleUpdatedEvent(articleId))
            }
            return true
        }
        return false
    }

    /**
     * The target must exist. Depth and cycle checks apply only when the moved element is a
     * chapter, because articles carry no subtree.
     */
    internal fun checkValidMove(toParent: ParentId, movedElement: AbstractId) {
        when (toParent) {
            is ChapterId -> {
                if (!chapterRepository.existsById(toParent.id)) {
                    throw ChapterNotFoundException(toParent)
                }
                if (movedElement.type() == IdType.WIKI_CHAPTER) {
                    val parentAncestors = getAncestors(toParent)
                    // The ancestor list includes the wiki and the target itself, so subtracting
                    // one leaves the count of chapters. For W→C1→C2 with target C2 that is 3−1 =
                    // 2.
                    val parentChaptersNestingDepth = parentAncestors.size - 1
                    // With maxChapterDepth 5 and a target depth of 2, a moved subtree 3 levels
                    // deep passes (5), but one 4 levels deep throws (6).
                    val childrenChaptersNestingDepth = getMaxChildrenChaptersNestingDepth(movedElement)
                    checkMaxNestingDepth(parentChaptersNestingDepth, childrenChaptersNestingDepth)
                    // Throws if the moved chapter is on the target's chain, meaning the target is
                    // the chapter itself or one of its descendants.
                    checkCircularAncestry(parentAncestors, movedElement)
                }
            }
            is WikiId -> {
                if (!wikiRepository.existsById(toParent.id)) {
                    throw WikiNotFoundException(toParent)
                }
            }
            else -> throw IllegalArgumentException("${toParent.type()} is not a known parent type")
        }
    }

    /**
     * Counts levels with one findByParentIds query per level, and the chapter itself counts as one
     * level. A chapter with no children returns 1, one with one level of children returns 2, and a
     * non-ParentId returns 0.
     */
    private fun getMaxChildrenChaptersNestingDepth(childrenId: AbstractId): Int {
        if (childrenId is ParentId) {
            var depth = 0
            var nextParentIds: Set<UUID> = setOf(childrenId.id)
            while (nextParentIds.isNotEmpty()) {
                val children = chapterRepository.findByParentIds(nextParentIds)
                nextParentIds = children.values.flatten().mapTo(mutableSetOf()) { it.id }
                depth++
            }
            return depth
        }
        return 0
    }

    /**
     * A new chapter adds one level. Under a wiki directly the chain is [W], so the check is 0 + 1.
     */
    fun checkMaxNestingDepthOfNewChapter(parentId: ParentId) {
        val parentChaptersNestingDepth = getAncestors(parentId).size - 1
        checkMaxNestingDepth(parentChaptersNestingDepth, 1)
    }

    /**
     * The check uses strictly greater than, so a total equal to maxChapterDepth is still allowed.
     */
    private fun checkMaxNestingDepth(parentChaptersNestingDepth: Int, childrenChaptersNestingDepth: Int) {
        if (parentChaptersNestingDepth + childrenChaptersNestingDepth > maxChapterDepth) {
            throw ChapterNestingException("Maximum chapter nesting level $maxChapterDepth reached")
        }
    }

    private fun checkCircularAncestry(parentAncestors: List<Ancestor>, movedElement: AbstractId) {
        val hasCircularAncestry = parentAncestors.any { it.id == movedElement }
        if (hasCircularAncestry) {
            throw CircularyAncestryException()
        }
    }

    /**
     * Takes the highest relativePosition among the parent's chapters and articles and adds 1,
     * ignoring null positions. With chapters {0, 3} and articles {5} it returns 6; an empty parent
     * gives −1 + 1 = 0.
     */
    @Transactional
    fun getNextPositionForParent(parentId: ParentId): Int {
        val chapterPositionMax = chapterRepository.findAllByParentIds(setOf(parentId.id)).values.flatten()
                .mapNotNull { it.relativePosition }.maxOrNull() ?: -1
        val articlePositionMax = articleRepository.findAllByParentIds(setOf(parentId.id)).values.flatten()
                .mapNotNull { it.relativePosition }.maxOrNull() ?: -1
        return max(chapterPositionMax, articlePositionMax) + 1
    }

    /**
     * An empty side defaults to 0 and still takes part in the min. With chapters {2, 4} and no
     * articles the result is min(2, 0) − 1 = −1.
     */
    @Transactional
    fun getPreviousPositionForParent(parentId: ParentId): Int {
        val chapterPositionMin = chapterRepository.findAllByParentIds(setOf(parentId.id)).values.flatten()
                .mapNotNull { it.relativePosition }.minOrNull() ?: 0
        val articlePositionMin = articleRepository.findAllByParentIds(setOf(parentId.id)).values.flatten()
                .mapNotNull { it.relativePosition }.minOrNull() ?: 0
        return min(chapterPositionMin, articlePositionMin) - 1
    }

    /**
     * Loads all non-deleted chapters of the source wiki once and walks them in memory level by
     * level. The start chapter itself is not in the result.
     */
    private fun getDescendantChapters(wikiId: WikiId, parentId: ParentId): Set<Chapter> {
        val allChapters = chapterRepository.findAllByWikiIdAndDeletionIdIsNull(wikiId.id)
        val result = mutableSetOf<Chapter>()
        var nextParentIds: Set<UUID> = setOf(parentId.id)
        while (nextParentIds.isNotEmpty()) {
            // Parents are matched by raw UUID only, without checking their type.
            val children = allChapters
                    .filterTo(mutableSetOf()) { it.parentId in nextParentIds }
                    .mapTo(mutableSetOf()) { it.toChapter() }
            result.addAll(children)
            nextParentIds = children.map { it.id.id }.toSet()
        }
        return result
    }
}
