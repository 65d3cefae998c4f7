/*
 * Builds the ordered table of contents for a wiki subtree and saves reorderings of it. On the read
 * path, non-deleted chapters are collected level by level below a parent, and the articles under
 * them get a visible version chosen by the caller's write permission. The result is then flattened
 * depth-first by relative position and optionally translated. On the write path, the submitted
 * items are merged with every stored article and chapter, and the chapter depth is checked against
 * a limit. Positions are then renumbered per parent, only changed items are written, and affected
 * chapters and ancestors get an updated stamp.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.business.model.Article
import de.braretix.wikiservice.business.model.Chapter
import de.braretix.wikiservice.business.model.TableOfContentsArticle
import de.braretix.wikiservice.business.model.TableOfContentsChapter
import de.braretix.wikiservice.business.model.TableOfContentsElement
import de.braretix.wikiservice.business.model.UpdateTableOfContentsElement
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.ArticleRepository
import de.braretix.wikiservice.persistence.ArticleVersionRepository
import de.braretix.wikiservice.persistence.ChapterRepository
import de.braretix.wikiservice.persistence.model.DbArticle
import de.braretix.wikiservice.persistence.model.DbArticleVersion
import de.braretix.wikiservice.persistence.model.DbChapter
import de.braretix.wikiservice.translation.TranslationService
import de.braretix.wikiservice.util.parentIdOf

import java.time.Instant
import java.util.UUID

import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
open class TableOfContentsService(
    private val articleRepository: ArticleRepository,
    private val articleVersionRepository: ArticleVersionRepository,
    private val chapterRepository: ChapterRepository,
    private val ancestorService: AncestorService,
    private val translationService: TranslationService,
    private val authorizationService: AuthorizationService
) {
    /**
     * Returns chapters and articles below parentId, each chapter followed by its own subtree, with
     * levels counted from the given parent.
     */
    fun getSortedTOCElements(
        parentId: ParentId,
        wikiId: WikiId,
        translationLanguage: String?,
        authContext: AuthContext
    ): List<TableOfContentsElement> {
        val chapters: Set<TableOfContentsChapter> = getChaptersForParentId(wikiId, parentId)
        // The parent itself gets level -1, so an article directly under it ends up at level 0,
        // while one inside a level-0 chapter ends up at level 1.
        val chaptersLevels = chapters.associate { it.id to it.level } + mapOf(parentId to -1)
        // A wiki missing from the permission map counts as not writable.
        val mayWriteWiki =
            authorizationService.mayWriteWikis(setOf(wikiId), authContext.user).getOrDefault(wikiId, false)
        val articles: Set<TableOfContentsArticle> = getArticlesForParentIds(chaptersLevels, mayWriteWiki)
        val result = sortTableOfContentsElementList((chapters + articles).toMutableList(), parentId)
        return translationLanguage?.let {
            translationService.translate(result, it, authContext.tenantId)
        } ?: result
    }

    /**
     * Breadth-first walk from parentId: every pass takes the children of the previous pass, so
     * level equals depth, e.g. chapter A under the parent is 0 and chapter B under A is 1. The
     * walk stops at the first empty level, and chapters not reachable from parentId are left out.
     */
    private fun getChaptersForParentId(wikiId: WikiId, parentId: ParentId): Set<TableOfContentsChapter> {
        val allChapters: Set<Chapter> = chapterRepository.findAllByWikiIdAndDeletionIdIsNull(wikiId.id)
            .asSequence()
            .map { DbChapter.toChapter(it) }
            .toSet()
        var level = 0
        val result: LinkedHashSet<TableOfContentsChapter> = LinkedHashSet()
        var nextParentIds = setOf(parentId)
        while (nextParentIds.isNotEmpty()) {
            val children = allChapters.filter { nextParentIds.contains(it.parentId) }
            result.addAll(children.map { TableOfContentsChapter.toTableOfContentsChapter(it, level) })
            nextParentIds = children.map { it.id }.toSet()
            level++
        }
        return result
    }

    /**
     * Picks for each article the version to show and assigns it its parent's level plus one; the
     * map keys are exactly the parent ids queried.
     */
    private fun getArticlesForParentIds(
        parentIdsAndLevel: Map<ParentId, Int>,
        mayWriteWiki: Boolean
    ): Set<TableOfContentsArticle> {
        val articles = articleRepository.findByParentIds(parentIdsAndLevel.keys.map { it.id }.toSet())
        val articleIds = articles.values.flatten().map { it.id }.toSet()
        val latestVersions = articleVersionRepository
            .findLatestArticleTitleAndDraftStatus(articleIds)
            .associateBy { it.articleId }
        // users without write access see the latest published version instead of a draft
        val fallbackPublishedVersions = articleVersionRepository
            .findLatestPublishedArticleVersionsByArticleIds(latestVersions.filterValues { it.isDraft }.keys)
            .mapValues { DbArticleVersion.toArticleTitleAndDraftStatus(it.value) }
        // An article with no latest version is dropped. A non-writer also loses an article whose
        // only versions are drafts, because the fallback lookup then yields null.
        return articles.values.flatten().mapNotNull { article ->
            latestVersions[article.id]?.let {
                if (!it.isDraft) {
                    it
                } else if (mayWriteWiki) {
                    it
                } else {
                    fallbackPublishedVersions[article.id]
                }
            }?.let { finalVersion ->
                TableOfContentsArticle.toTableOfContentsArticle(
                    DbArticle.toArticle(article),
                    ArticleVersionId(finalVersion.articleVersionId),
                    finalVersion.title,
                    finalVersion.isDraft,
                    checkNotNull(parentIdsAndLevel[parentIdOf(
                        article.parentId,
                        article.parentType
                    )]) + 1
                )
            }
        }.toSet()
    }

    /**
     * Depth-first ordering that consumes unsortedList: children of parentId come out in ascending
     * relativePosition, and each chapter is immediately followed by its sorted subtree. Example:
     * chapter A (pos 0) and article X (pos 1) under the parent, with article Y inside A, give A,
     * Y, X.
     */
    private fun sortTableOfContentsElementList(
        unsortedList: MutableList<TableOfContentsElement>,
        parentId: ParentId
    ): List<TableOfContentsElement> {
        val result = mutableListOf<TableOfContentsElement>()
        var next = popNextNodeOrNull(unsortedList, parentId)
        while (next != null) {
            result.add(next)
            if (next is TableOfContentsChapter) {
                result.addAll(sortTableOfContentsElementList(unsortedList, next.id))
            }
            next = popNextNodeOrNull(unsortedList, parentId)
        }
        return result
    }

    private fun popNextNodeOrNull(
        list: MutableList<TableOfContentsElement>,
        parentId: ParentId
    ): TableOfContentsElement? {
        // Scans the whole list on every pop, so sorting is quadratic in the number of elements; on
        // equal positions minByOrNull keeps the first one found.
        val element = list.filter { it.parentId == parentId }.minByOrNull { it.relativePosition }
        if (element != null) {
            list.remove(element)
        }
        return element
    }

    /**
     * Throws IllegalStateException when the resulting chapter depth exceeds maxChapterDepth; that
     * check runs before any write.
     */
    @Transactional
    open fun update(
        wikiId: WikiId,
        items: List<UpdateTableOfContentsElement>,
        updater: ProfileId,
        maxChapterDepth: Int
    ): Boolean {
        // Submitted items come first in request order, and that order becomes their position among
        // siblings.
        val allSitemapItems = items.map {
            UpdateItem(
                it.id, it.parentId
            )
        }.toMutableList()
        val allArticles = articleRepository
            .findAllByWikiId(wikiId.id).map { DbArticle.toArticle(it) }
            .toSet()
        val allChapters = chapterRepository
            .findAllByWikiId(wikiId.id).map { DbChapter.toChapter(it) }
            .toSet()
        (allArticles + allChapters).sortedBy { it.relativePosition }.forEach { element ->
            when (element) {
                is Article -> {
                    // Stored items absent from the request are appended after all submitted ones,
                    // ordered by their stored position, so they follow the submitted siblings
                    // within each parent. Deleted items are kept with a flag: they still occupy a
                    // position slot but are ignored by the depth check.
                    val id = element.id
                    if (!items.any { it.id == id }) {
                        allSitemapItems.add(
                            UpdateItem(
                                id, element.parentId,
                                isDeleted = element.deletionId != null
                            )
                        )
                    }
                }
                is Chapter -> {
                    val id = element.id
                    if (!items.any { it.id == id }) {
                        allSitemapItems.add(
                            UpdateItem(
                                id, element.parentId,
                                isDeleted = element.deletionId != null
                            )
                        )
                    }
                }
                else -> {}
            }
        }
        // Depth is measured on the merged list, so moves the request does not mention still count.
        val newMaxChapterDepth = getMaxChapterDepth(wikiId, allSitemapItems)
        if (newMaxChapterDepth > maxChapterDepth) {
            error("Maximum chapter depth exceeded ($newMaxChapterDepth > $maxChapterDepth).")
        }
        updatePositionAndPersist(allSitemapItems, allArticles, allChapters, updater)
        return true
    }

    private fun updatePositionAndPersist(
        allSitemapItems: List<UpdateItem>,
        allArticles: Set<Article>,
        allChapters: Set<Chapter>,
        updater: ProfileId
    ) {
        val modifiedChapters = LinkedHashSet<UpdateItem>()
        val modifiedArticles = LinkedHashSet<UpdateItem>()
        // groupBy keeps encounter order inside each parent, so the index is the new position.
        // Example: submitted A, X under P plus stored Z under P become positions 0, 1, 2.
        val itemsToUpdate = allSitemapItems.groupBy { it.parentId }
            .values
            .map { it.mapIndexed { index, item -> item.copy(relativePosition = index) } }
            .flatten()
            .filter {
                // Ids with no stored counterpart are skipped. An item with an unchanged parent is
                // written only if its position differs, so untouched items cause no update.
                when (val id = it.id) {
                    is ArticleId -> {
                        val article = allArticles.firstOrNull { a -> a.id == id }
                        when {
                            article == null -> false
                            // A move records the item, whose new parent later reaches the ancestor
                            // update, and records the old parent chapter so it is stamped as
                            // changed too.
                            it.parentId != article.parentId -> {
                                modifiedArticles += it
                                getParentChapterIfPresent(allChapters, article.parentId.id)
                                    ?.let { parent -> modifiedChapters += parent }
                                true
                            }
                            else -> it.relativePosition != article.relativePosition
                        }
                    }
                    is ChapterId -> {
                        val chapter = allChapters.firstOrNull { c -> c.id == id }
                        when {
                            chapter == null -> false
                            it.parentId != chapter.parentId -> {
                                modifiedChapters += it
                                getParentChapterIfPresent(allChapters, chapter.parentId.id)
                                    ?.let { parent -> modifiedChapters += parent }
                                true
                            }
                            else -> it.relativePosition != chapter.relativePosition
                        }
                    }
                    else -> false
                }
            }
        // Positions and parents are written before the modified stamps are set.
        persistUpdates(itemsToUpdate)
        updateModifiedDate(modifiedChapters, modifiedArticles, updater)
    }

    private fun persistUpdates(itemsToUpdate: List<UpdateItem>) {
        // Every item arriving from updatePositionAndPersist got a position in the copy step, so
        // the relativePosition checks do not fire on that path.
        itemsToUpdate.forEach { item ->
            when (val id = item.id) {
                is ArticleId ->
                    articleRepository
                        .updateParentIdAndPosition(
                            item.parentId.id,
                            item.parentId.type(), item.relativePosition ?: error("relativePosition must not be null"),
                            id.id
                        )
                is ChapterId ->
                    chapterRepository
                        .updateParentIdAndPosition(
                            item.parentId.id,
                            item.parentId.type(), item.relativePosition ?: error("relativePosition must not be null"),
                            id.id
                        )
                else -> {}
            }
        }
    }

    /**
     * Stamps changed chapters directly and passes the parents of all recorded items to
     * AncestorService for their ancestor chain.
     */
    private fun updateModifiedDate(
        chaptersToUpdate: Set<UpdateItem>,
        articlesToUpdate: Set<UpdateItem>,
        updater: ProfileId
    ) {
        // One timestamp is shared by the chapter stamps and the ancestor update.
        val updatedAt = Instant.now()
        // Only chapter ids are stamped here; moved articles are reflected only through their
        // parent ids below.
        val modifiedChapters = chaptersToUpdate
            .asSequence()
            .map { it.id }
            .filterIsInstance<ChapterId>().map { it.id }.toSet()
        if (modifiedChapters.isNotEmpty()) {
            chapterRepository
                .setUpdatedStatus(
                    modifiedChapters,
                    updater.id,
                    updatedAt
                )
        }
        // These ids include the new parents of moved items and the parents of the old parent
        // chapters recorded during the move.
        val parentIdsToUpdate = (chaptersToUpdate + articlesToUpdate).map { it.parentId }.toSet()
        if (parentIdsToUpdate.isNotEmpty()) {
            ancestorService.updateEditedStatusForAncestors(parentIdsToUpdate, updatedAt, updater)
        }
    }

    /**
     * Counts non-deleted chapter levels below the wiki root. The last pass always finds no
     * children, hence the minus one: root→A→B takes three passes and returns 2, and a wiki without
     * chapters returns 0.
     */
    private fun getMaxChapterDepth(wikiId: WikiId, items: MutableList<UpdateItem>): Int {
        var level = 0
        val result = LinkedHashSet<UpdateItem>()
        var nextParentIds = setOf(wikiId.id)
        while (nextParentIds.isNotEmpty()) {
            val children = items
                .filter { nextParentIds.contains(it.parentId.id) && it.id is ChapterId && !it.isDeleted }
            result.addAll(children)
            nextParentIds = children.map { it.id.id }.toSet()
            level++
        }
        return level - 1
    }

    /**
     * Returns the parent as an item carrying its current parent, or null when the id is not a
     * chapter, such as the wiki root itself.
     */
    private fun getParentChapterIfPresent(
        allChapters: Set<Chapter>,
        parentId: UUID
    ): UpdateItem? {
        return allChapters
            .firstOrNull { parentId == it.id.id }
            ?.let { UpdateItem(it.id, it.parentId) }
    }
}

/**
 * One element of the table of contents while it is being reordered.
 */
private data class UpdateItem(
    val id: ItemId,
    val parentId: ParentId,
    val isDeleted: Boolean = false,
    val relativePosition: Int? = null,
)
