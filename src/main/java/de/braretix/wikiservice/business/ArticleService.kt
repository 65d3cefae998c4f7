/*
 * Manages wiki articles and their versions. It covers creating articles, reading them, saving
 * edits as a draft or as a published version, soft-deleting and later purging them, a per-article
 * editing token, and a batched migration that adds ids to stored headings. Writes go through
 * Spring Data repositories inside one transaction per public method. Events are registered with
 * transactionUtils.afterCommit, so listeners fire only after a successful commit. Publishing saves
 * a new version row and removes any draft. It also rebuilds the heading rows, registers newly
 * referenced drive files and updates the ancestors' edited status. Drafts always carry version
 * number 0, and saving a draft replaces the existing draft row rather than editing it.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.application.model.ArticleWithTitleDto
import de.braretix.wikiservice.business.ArticleVersionListItem.Companion.toArticleVersionListItem
import de.braretix.wikiservice.business.exceptions.ArticleVersionNotFoundException
import de.braretix.wikiservice.business.exceptions.EmptyArticleTitleException
import de.braretix.wikiservice.business.model.Article
import de.braretix.wikiservice.business.model.Article.Companion.isEditTokenExpired
import de.braretix.wikiservice.business.model.ArticleHeading
import de.braretix.wikiservice.business.model.ArticleUpdateResult
import de.braretix.wikiservice.business.model.ArticleVersion
import de.braretix.wikiservice.drive.DriveService
import de.braretix.wikiservice.model.ArticleCreatedEvent
import de.braretix.wikiservice.model.ArticleDeletedEvent
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleUpdatedEvent
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ArticleVersionPublishedEvent
import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.MigrationStatus
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.ArticleHeadingMigrationRepository
import de.braretix.wikiservice.persistence.ArticleHeadingRepository
import de.braretix.wikiservice.persistence.ArticleRepository
import de.braretix.wikiservice.persistence.ArticleVersionRepository
import de.braretix.wikiservice.persistence.model.DbArticle
import de.braretix.wikiservice.persistence.model.DbArticle.Companion.toArticle
import de.braretix.wikiservice.persistence.model.DbArticle.Companion.toDbArticle
import de.braretix.wikiservice.persistence.model.DbArticleHeading
import de.braretix.wikiservice.persistence.model.DbArticleHeading.Companion.toArticleHeading
import de.braretix.wikiservice.persistence.model.DbArticleHeadingMigrationStatus
import de.braretix.wikiservice.persistence.model.DbArticleVersion
import de.braretix.wikiservice.persistence.model.DbArticleVersion.Companion.toArticleVersion
import de.braretix.wikiservice.prosemirror.addIdsToHeadings
import de.braretix.wikiservice.prosemirror.convertJSONStringToPMNode
import de.braretix.wikiservice.prosemirror.driveMediaIdsFromPMContent
import de.braretix.wikiservice.prosemirror.getHeadings
import de.braretix.wikiservice.prosemirror.verifyAllHeadingsHaveUniqueIds
import de.braretix.wikiservice.util.mapToSet
import de.braretix.wikiservice.util.parentIdOf
import de.braretix.wikiservice.util.TransactionUtils

import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext

import java.time.Clock
import java.time.Instant
import java.util.UUID
import java.util.stream.Stream

import org.apache.commons.lang3.StringUtils
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.ApplicationEventPublisher
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * The editing-token lifetime comes from service.maxArticleEditingTokenDurationSec and defaults to
 * 28800 seconds, which is eight hours. Token checks and token timestamps read time from the
 * injected clock.
 */
@Service
class ArticleService(
    private val permissionService: PermissionService,
    private val articleRepository: ArticleRepository,
    private val articleHeadingRepository: ArticleHeadingRepository,
    private val headingMigrationRepository: ArticleHeadingMigrationRepository,
    private val articleVersionRepository: ArticleVersionRepository,
    private val transactionUtils: TransactionUtils,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val driveService: DriveService,
    private val ancestorService: AncestorService,
    private val clock: Clock,
    @Value("\${service.maxArticleEditingTokenDurationSec:28800}")
    private val maxEditingTokenDuration: Long,
    @PersistenceContext
    private val entityManager: EntityManager
) {

    /**
     * Writes the article row and its first version in one transaction. A draft gets version number
     * 0 and no heading rows. A published article starts at version 1 and has its headings stored.
     * A blank title is rejected before anything is written.
     */
    @Transactional
    fun create(
        parentId: ParentId,
        wiki: WikiId,
        title: String,
        content: String,
        textContent: String,
        creator: ProfileId,
        position: Int,
        draft: Boolean
    ): Article {
        if (title.isBlank()) {
            throw EmptyArticleTitleException()
        }

        // Runs before any save, so duplicate heading ids abort creation with no rows written.
        verifyAllHeadingsHaveUniqueIds(content)

        val articleVersionId = ArticleVersionId()

        // The article id is a fresh random UUID. The parent type is stored beside the raw parent
        // id, which lets delete later rebuild the typed parent with parentIdOf.
        val article = articleRepository
            .save(
                DbArticle(
                    UUID.randomUUID(),
                    wiki.id,
                    parentId.id,
                    parentId.type(),
                    relativePosition = position
                )
            )
            .toArticle()

        val articleId = article.id

        // Only the stored version title is whitespace-normalised, so "  My   Title " becomes "My
        // Title". The version number is 0 for a draft and 1 otherwise.
        val version = articleVersionRepository.save(
            DbArticleVersion(
                articleVersionId.id,
                if (draft) 0 else 1,
                articleId.id,
                StringUtils.normalizeSpace(title),
                content,
                textContent,
                draft,
                creator.id
            )
        ).toArticleVersion()

        if (!draft) {
            persistHeadings(content, articleId)
        }

        // With no old content, every drive media id found in the content is handed to
        // persistFiles.
        persistNewFiles(emptyList(), content, articleId, creator)

        // Deferred until commit, so a rollback publishes nothing.
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(
                ArticleCreatedEvent(articleId)
            )
        }

        permissionService.addPermissionItemForNewArticle(articleId, wiki)

        // updateAncestors applies checkNotNull to updatedAt, so the saved version must come back
        // from save with that timestamp filled in, or an IllegalStateException is thrown.
        updateAncestors(version, article)

        return article
    }

    /**
     * Falls back to the draft only when no published version exists. If neither exists, it throws.
     */
    @Transactional
    @Throws(ArticleVersionNotFoundException::class)
    fun getLatestPublishedOrDraftArticleVersion(articleId: ArticleId): ArticleVersion {
        return findLatestPublishedArticleVersion(articleId)
            ?: run {
                findDraftArticleVersion(articleId) ?: throw ArticleVersionNotFoundException()
            }
    }

    @Transactional
    @Throws(ArticleVersionNotFoundException::class)
    fun getLatestPublishedArticleVersion(articleId: ArticleId): ArticleVersion {
        return findLatestPublishedArticleVersion(articleId)
            ?: throw ArticleVersionNotFoundException()
    }

    /**
     * Reuses the batch query with a one-element set and picks this article out of the result map.
     * It returns null when the article has no published version.
     */
    @Transactional
    fun findLatestPublishedArticleVersion(articleId: ArticleId): ArticleVersion? {
        return articleVersionRepository
            .findLatestPublishedArticleVersionsByArticleIds(setOf(articleId.id))
            .get(articleId.id)
            ?.toArticleVersion()
    }

    @Transactional
    fun findDraftArticleVersion(articleId: ArticleId): ArticleVersion? {
        return articleVersionRepository
            .findDraftArticleVersionsByArticleIds(setOf(articleId.id))
            .get(articleId.id)
            ?.toArticleVersion()
    }

    @Transactional
    @Throws(ArticleVersionNotFoundException::class)
    fun getDraftArticleVersion(articleId: ArticleId): ArticleVersion {
        return findDraftArticleVersion(articleId)
            ?: throw ArticleVersionNotFoundException()
    }

    /**
     * Articles without a published version are absent from the returned map rather than mapped to
     * null.
     */
    @Transactional
    fun findLatestPublishedArticleVersions(articleIds: Set<ArticleId>): Map<ArticleId, ArticleVersion> {
        return articleVersionRepository
            .findLatestPublishedArticleVersionsByArticleIds(articleIds.mapToSet { it.id })
            .mapKeys { ArticleId(it.key) }
            .mapValues { it.value.toArticleVersion() }
    }

    @Transactional
    fun findDraftArticleVersions(articleIds: Set<ArticleId>): Map<ArticleId, ArticleVersion> {
        return articleVersionRepository
            .findDraftArticleVersionsByArticleIds(articleIds.mapToSet { it.id })
            .mapKeys { ArticleId(it.key) }
            .mapValues { it.value.toArticleVersion() }
    }

    /**
     * The page number is zero-based. Sorting by id ascending keeps the paging order stable between
     * calls.
     */
    @Transactional(readOnly = true)
    fun readBySubscriber(
        subscriber: ProfileId,
        page: Int,
        limit: Int
    ): List<ArticleWithTitleDto> {
        return articleRepository
            .findAllBySubscriber(subscriber.id, PageRequest.of(page, limit, Sort.by(Sort.Direction.ASC, "id")))
            .get()
            .toList()
    }

    /**
     * getReferenceById returns a lazy JPA proxy, so a missing id surfaces as an
     * EntityNotFoundException when toArticle reads its fields, not at the lookup.
     */
    @Transactional
    fun read(articleId: ArticleId): Article {
        return articleRepository
            .getReferenceById(articleId.id)
            .toArticle()
    }

    /**
     * Unlike the other lookups, the exception here carries the requested version id.
     */
    @Transactional
    fun getArticleVersion(versionId: ArticleVersionId): ArticleVersion {
        return articleVersionRepository
            .findById(versionId.id)
            .orElseThrow { ArticleVersionNotFoundException(versionId) }
            .toArticleVersion()
    }

    /**
     * Within each article, versions are newest first. Across articles, the order follows the
     * iteration order of the given set.
     */
    @Transactional
    fun readPublishedVersions(articleIds: Set<ArticleId>): List<ArticleVersion> {
        return articleIds.flatMap { articleId ->
            articleVersionRepository.findByArticleIdAndDraftFalseOrderByCreatedAtDesc(articleId.id)
                .map {
                    // Detached from the persistence context so later changes are not written back
                    // when the transaction commits.
                    entityManager.detach(it)
                    it.toArticleVersion()
                }
                .toList()
        }.toList()
    }

    /**
     * Newest published versions come first. Pages are zero-based, and each row is reduced to a
     * list item.
     */
    @Transactional
    fun readPublishedVersionPage(articleId: ArticleId, page: Int, pageSize: Int): Page<ArticleVersionListItem> {

        return articleVersionRepository.findByArticleIdAndDraftFalse(
            articleId.id,
            PageRequest.of(page, pageSize, Sort.by(Sort.Direction.DESC, "createdAt"))
        ).map {
            it.toArticleVersionListItem()
        }
    }

    /**
     * Every requested id gets an entry, with an empty list when the article has no headings.
     * Entities are detached for the same reason as in readPublishedVersions.
     */
    @Transactional
    fun readHeadings(articleIds: Set<ArticleId>): Map<ArticleId, List<ArticleHeading>> {
        return articleIds.associateWith { id ->
            articleHeadingRepository.findByArticleIdOrderBySortOrderAsc(id.id)
                .map { dbHeading ->
                    entityManager.detach(dbHeading)
                    dbHeading.toArticleHeading()
                }
                .toList()
        }
    }

    /**
     * Ids that match no article are simply missing from the map.
     */
    @Transactional
    fun readByIds(articleIds: Set<ArticleId>): Map<ArticleId, Article> {
        return articleRepository
            .findByIds(articleIds.mapToSet { it.id })
            .associateBy { ArticleId(it.id) }
            .mapValues { it.value.toArticle() }
    }

    /**
     * Every requested parent appears in the result, and a parent whose lookup finds nothing maps
     * to an empty list.
     */
    fun readByParentIds(parentIds: Set<ParentId>): Map<ParentId, List<Article>> {
        val rawIds = parentIds.mapToSet { parentId ->
            parentId.id
        }
        val byParentRaw = articleRepository.findByParentIds(rawIds)
            .mapValues { entry -> entry.value.map { it.toArticle() } }

        return parentIds.associateWith { parentId ->
            byParentRaw[parentId] ?: emptyList()
        }
    }

    fun streamAllIds(): Stream<UUID> {
        return articleRepository.streamAllIds()
    }

    /**
     * A wiki without articles maps to 0. The repository's Long counts are narrowed to Int.
     */
    fun countByWikiIds(wikiIds: Set<WikiId>): Map<WikiId, Int> {
        val counts = articleRepository.countByWikiIds(wikiIds.mapToSet { it.id })
        return wikiIds.associateWith { wikiId ->
            counts.getOrDefault(wikiId.id, 0L).toInt()
        }
    }

    /**
     * Returns one total across all given parents, not a count per parent.
     */
    fun countByParentIds(parentIds: Set<ParentId>): Long {
        return articleRepository.countByParentIds(parentIds.map { parentId -> parentId.id }.toSet())
    }

    /**
     * Validates the input first, then compares it with the latest published version. An identical
     * published content and title ends the call with NoChanges before any draft is looked at, even
     * when isDraft is true. Old content is collected from both the published version and the
     * draft, so media referenced in either one is not persisted again.
     */
    @Transactional
    fun update(
        articleId: ArticleId,
        title: String,
        content: String,
        textContent: String,
        updater: ProfileId,
        isDraft: Boolean,
        sendNotification: Boolean
    ): ArticleUpdateResult {

        verifyTitleAndContent(title, content, textContent)

        val article = articleRepository.getReferenceById(articleId.id).toArticle()
        val normalizedTitle = StringUtils.normalizeSpace(title)

        val latestPublishedVersion = findLatestPublishedArticleVersion(articleId)

        // The title is compared after normalisation. For example, an incoming "A  B" equals a
        // stored "A B", and with equal content the result is NoChanges.
        if (latestPublishedVersion != null && latestPublishedVersion.content == content &&
            latestPublishedVersion.title == normalizedTitle
        ) {
            return ArticleUpdateResult.NoChanges(article)
        }

        val currentDraftVersion = findDraftArticleVersion(articleId)

        val oldContent = getOldContent(latestPublishedVersion, currentDraftVersion)

        if (isDraft) {
            return updateDraft(
                currentDraftVersion,
                content,
                normalizedTitle!!,
                article,
                articleId,
                textContent,
                updater,
                oldContent
            )
        } else {
            return updatePublishedVersion(
                latestPublishedVersion,
                articleId,
                article,
                content,
                normalizedTitle!!,
                textContent,
                updater,
                currentDraftVersion,
                oldContent,
                sendNotification
            )
        }
    }

    /**
     * Creates the next published version, removes the draft, refreshes heading rows when the
     * content changed, and publishes an update event and a version-published event after commit.
     */
    private fun updatePublishedVersion(
        latestPublishedVersion: ArticleVersion?,
        articleId: ArticleId,
        article: Article,
        content: String,
        normalizedTitle: String,
        textContent: String,
        updater: ProfileId,
        currentDraftVersion: ArticleVersion?,
        oldContent: List<String>,
        sendNotification: Boolean
    ): ArticleUpdateResult {
        val newArticleVersionId = ArticleVersionId()

        // If the latest published version is 4, the new one becomes 5. An article that so far has
        // only a draft gets version 1.
        val newVersionNumber = if (latestPublishedVersion == null) {
            1
        } else {
            latestPublishedVersion.versionNumber + 1
        }

        val newArticleVersion = articleVersionRepository.save(
            DbArticleVersion(
                newArticleVersionId.id,
                newVersionNumber,
                articleId.id,
                normalizedTitle,
                content,
                textContent,
                false,
                updater.id
            )
        )

        // The draft is deleted once its successor is saved, so the published version replaces it.
        if (currentDraftVersion != null) {
            articleVersionRepository.deleteById(currentDraftVersion.id.id)
        }

        persistNewFiles(oldContent, content, articleId, updater)

        // A change to the title alone leaves the existing heading rows untouched.
        if (latestPublishedVersion == null || latestPublishedVersion.content != content) {
            persistHeadings(content, articleId)
        }

        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(
                ArticleUpdatedEvent(articleId)
            )
            // latestPublishedVersion?.id is null on a first publish, which tells listeners there
            // is no previous version.
            applicationEventPublisher.publishEvent(
                ArticleVersionPublishedEvent(
                    newArticleVersionId,
                    latestPublishedVersion?.id,
                    articleId,
                    normalizedTitle,
                    updater,
                    sendNotification
                )
            )
        }

        updateAncestors(newArticleVersion.toArticleVersion(), article)

        return ArticleUpdateResult.Updated(article)
    }

    /**
     * Each draft save inserts a new row with a new id and version number 0, then deletes the
     * previous draft row. Drafts never touch heading rows or ancestors.
     */
    private fun updateDraft(
        currentDraftVersion: ArticleVersion?,
        content: String,
        normalizedTitle: String,
        article: Article,
        articleId: ArticleId,
        textContent: String,
        updater: ProfileId,
        oldContent: List<String>
    ): ArticleUpdateResult {
        // Here the check runs against the draft, whereas update has already compared against the
        // published version.
        if (currentDraftVersion != null && currentDraftVersion.content == content &&
            currentDraftVersion.title == normalizedTitle
        ) {
            return ArticleUpdateResult.NoChanges(article)
        }

        val newArticleVersionId = ArticleVersionId()

        articleVersionRepository.save(
            DbArticleVersion(
                newArticleVersionId.id,
                0,
                articleId.id,
                normalizedTitle,
                content,
                textContent,
                true,
                updater.id
            )
        )

        if (currentDraftVersion != null) {
            articleVersionRepository.deleteById(currentDraftVersion.id.id)
        }

        persistNewFiles(oldContent, content, articleId, updater)

        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(
                ArticleUpdatedEvent(articleId)
            )
        }

        return ArticleUpdateResult.Updated(article)
    }

    /**
     * Yields the published content first and then the draft content, skipping whichever is null.
     * It yields an empty list when neither exists.
     */
    private fun getOldContent(
        latestPublishedVersion: ArticleVersion?,
        currentDraftVersion: ArticleVersion?
    ): List<String> {
        return buildList {
            if (latestPublishedVersion != null) {
                add(latestPublishedVersion.content)
            }
            if (currentDraftVersion != null) {
                add(currentDraftVersion.content)
            }
        }
    }

    /**
     * The ancestors are marked with the version's update time and author.
     */
    private fun updateAncestors(newVersion: ArticleVersion, article: Article) {
        ancestorService.updateEditedStatusForAncestors(
            article.parentId,
            checkNotNull(newVersion.updatedAt),
            newVersion.modifiedBy
        )
    }

    /**
     * Deletes the article's heading rows before inserting the ones extracted from the content, so
     * headings removed from the text disappear.
     */
    private fun persistHeadings(
        content: String,
        articleId: ArticleId
    ) {
        articleHeadingRepository.deleteAllByArticleId(articleId.id)
        articleHeadingRepository.saveAll(
            getHeadings(content).map { heading ->
                DbArticleHeading(heading.id, articleId.id, heading.text, heading.sortOrder)
            }
        )
    }

    /**
     * Only ids that are new relative to every old content are persisted. For example, old {a, b}
     * and new {b, c} persist just {c}. Media that is no longer referenced is not touched here.
     */
    private fun persistNewFiles(
        oldContent: List<String>,
        newContent: String,
        articleId: ArticleId, uploader: ProfileId
    ) {
        val oldDriveMediaIds = oldContent.flatMap { contentItem ->
            driveMediaIdsFromPMContent(contentItem)
        }.toSet()
        val newDriveMediaIds = driveMediaIdsFromPMContent(newContent)
        val driveMediaIdsToSave = newDriveMediaIds - oldDriveMediaIds
        if (driveMediaIdsToSave.isNotEmpty()) {
            driveService.persistFiles(driveMediaIdsToSave, articleId.toString(), uploader)
        }
    }

    /**
     * The rule is that content and textContent come together or not at all. A violation throws
     * IllegalArgumentException through require. A null title skips the blank check.
     */
    private fun verifyTitleAndContent(
        title: String?,
        content: String?,
        textContent: String?
    ) {
        if (title != null && title.isBlank()) {
            throw EmptyArticleTitleException()
        }

        val contentIsValidForUpdate = ((content == null && textContent == null)
                || (content != null && textContent != null))
        require(contentIsValidForUpdate) {
            "You cannot save content without textContent or vice versa"
        }
        if (content != null) {
            verifyAllHeadingsHaveUniqueIds(content)
        }
    }

    /**
     * Soft-deletes the article by tagging it with the deletion id. It emits ArticleUpdatedEvent
     * here, and ArticleDeletedEvent is emitted only when removeDeletedArticles purges the rows.
     */
    @Transactional
    fun delete(articleId: ArticleId, deletionId: DeletionId, deletedBy: ProfileId) {
        // The parent id and type are read before the delete call so that the ancestors can still
        // be updated afterwards.
        val article = articleRepository.getReferenceById(articleId.id)
        val deletedArticleParentId = article.parentId
        val deletedArticleParentType = article.parentType

        articleRepository.deleteById(articleId.id, deletionId.id)

        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(
                ArticleUpdatedEvent(articleId)
            )
        }

        permissionService.removePermissionsForDeletedArticle(articleId)
        ancestorService.updateEditedStatusForAncestors(
            parentIdOf(deletedArticleParentId, deletedArticleParentType),
            Instant.now(),
            deletedBy
        )
    }

    /**
     * The repository returns the raw ids of the affected articles. Their permissions are removed
     * inside the transaction, and one update event per article is sent after commit. No ancestor
     * update happens here.
     */
    @Transactional
    fun deleteByParentIds(parentIds: Set<ParentId>, deletionId: DeletionId) {
        val deletedArticles = articleRepository.deleteAllByParentIds(
            parentIds.mapToSet { it.id },
            deletionId.id
        )
        deletedArticles.forEach { permissionService.removePermissionsForDeletedArticle(ArticleId(it)) }
        transactionUtils.afterCommit {
            deletedArticles.forEach { deletedArticle ->
                applicationEventPublisher.publishEvent(ArticleUpdatedEvent(ArticleId(deletedArticle)))
            }
        }
    }

    /**
     * Same pattern as deleteByParentIds, except that the repository returns article entities, so
     * the id is taken from each one.
     */
    @Transactional
    fun deleteWikiArticles(wikiId: WikiId, deletionId: DeletionId) {
        val deletedArticles = articleRepository.deleteAllByWikiId(wikiId.id, deletionId.id)
        deletedArticles.forEach { permissionService.removePermissionsForDeletedArticle(ArticleId(it.id)) }
        transactionUtils.afterCommit {
            deletedArticles.forEach { deletedArticle ->
                applicationEventPublisher.publishEvent(ArticleUpdatedEvent(ArticleId(deletedArticle.id)))
            }
        }
    }

    /**
     * The token is granted when isEditTokenExpired reports expiry for the configured duration, or
     * when the caller already holds it. In that case the start time and holder are overwritten,
     * which also renews a token the caller already holds.
     */
    @Transactional
    fun updateEditingToken(articleId: ArticleId, updater: ProfileId): Boolean {
        val article = articleRepository.getReferenceById(articleId.id).toArticle()
        val canUpdateToken = article.isEditTokenExpired(clock, maxEditingTokenDuration)
                || article.editingStartedBy == updater

        return if (canUpdateToken) {
            // Going through epoch millis truncates the stored start time to millisecond precision.
            val now = Instant.ofEpochMilli(clock.millis())
            article.editingStartedAt = now
            article.editingStartedBy = updater
            // The whole row is written back from the Article's fields via toDbArticle.
            articleRepository.save(article.toDbArticle())
            true
        } else {
            false
        }
    }

    /**
     * Clearing follows the same rule as acquiring: either the token has expired or the caller
     * holds it.
     */
    @Transactional
    fun deleteEditingToken(articleId: ArticleId, updater: ProfileId): Boolean {
        val article = articleRepository.getReferenceById(articleId.id).toArticle()
        val canDeleteToken = article.isEditTokenExpired(clock, maxEditingTokenDuration)
                || article.editingStartedBy == updater

        return if (canDeleteToken) {
            article.editingStartedAt = null
            article.editingStartedBy = null
            articleRepository.save(article.toDbArticle())
            true
        } else {
            false
        }
    }

    /**
     * Purges articles that carry any of the given deletion ids. Version ids are collected first so
     * that each ArticleDeletedEvent can list them. Versions are deleted before the article rows,
     * and an article without versions gets an empty list in its event.
     */
    @Transactional
    fun removeDeletedArticles(deletionIds: Set<DeletionId>) {
        val rawDeletionIds = deletionIds.mapToSet { it.id }
        val articleIds = articleRepository
            .findAllByDeletionIds(rawDeletionIds)
            .map { it.id }
            .toSet()
        // This must run before the deletes below, since afterwards the versions are gone.
        val versions = articleVersionRepository.findArticleVersionIdsByArticleIds(articleIds)
        articleVersionRepository.deleteAllByArticleIds(articleIds)
        articleRepository.deleteAllByDeletionIds(rawDeletionIds)
        transactionUtils.afterCommit {
            articleIds.forEach { articleId ->
                applicationEventPublisher.publishEvent(
                    ArticleDeletedEvent(
                        ArticleId(articleId),
                        versions[ArticleId(articleId)] ?: emptyList()
                    )
                )
            }
        }
    }

    /**
     * Always fetches page 0. Every processed row leaves the pending state, either as MIGRATED or
     * as FAILED, so the next query returns the next batch. The loop repeats until no pending rows
     * remain, and the whole run is one transaction.
     */
    @Transactional
    fun migrateArticlesHeaders() {
        do {
            val articlesToMigrateBatch = headingMigrationRepository
                .findByStatusIsPending(
                    PageRequest
                        .of(0, BATCH_SIZE, Sort.by(Sort.Direction.ASC, "articleId"))
                )
            // Only the latest published version is migrated. An article with only a draft gets no
            // entry in this map.
            val versions = articleVersionRepository.findLatestPublishedArticleVersionsByArticleIds(
                articlesToMigrateBatch
                    .map { it.articleId }
                    .toSet()
            )
                .mapValues { (_, v) -> v.toArticleVersion() }
            articlesToMigrateBatch.forEach { toMigrate ->
                val articleVersion = versions[toMigrate.articleId]
                // A missing published version marks the row FAILED, which also removes it from the
                // pending set so the loop can progress.
                if (articleVersion == null) {
                    LOG.warn("Could not find article version for article '${toMigrate.articleId}'")
                    toMigrate.status = MigrationStatus.FAILED
                    headingMigrationRepository.save(toMigrate)
                } else {
                    val updateMigration = migrateArticleHeaders(toMigrate, articleVersion)
                    headingMigrationRepository.save(updateMigration)
                }
            }
            // Flushing writes the new statuses and content, so the pending count in
            // articlesHeadersFullyMigrated reflects this batch.
            articleHeadingRepository.flush()
            headingMigrationRepository.flush()
            articleVersionRepository.flush()

        } while (!articlesHeadersFullyMigrated())
    }

    /**
     * Once the count reaches zero, the result is cached in the companion flag, and later calls
     * return true without querying.
     */
    fun articlesHeadersFullyMigrated(): Boolean {
        if (!articlesHeadersMigrationFinished) {
            articlesHeadersMigrationFinished = headingMigrationRepository.countByStatus(MigrationStatus.PENDING) == 0L
        }
        return articlesHeadersMigrationFinished
    }

    /**
     * Any exception while rewriting or parsing marks the row FAILED and returns before anything is
     * written for it.
     */
    @Transactional
    internal fun migrateArticleHeaders(
        toMigrate: DbArticleHeadingMigrationStatus,
        articleVersion: ArticleVersion
    ): DbArticleHeadingMigrationStatus {
        val migratedContent: String
        val headings: List<DbArticleHeading>
        try {
            migratedContent = addIdsToHeadings(articleVersion.content)
            // The headings are taken from the rewritten content so that they carry the ids just
            // added.
            headings = getHeadings(migratedContent).map { heading ->
                DbArticleHeading(
                    heading.id,
                    articleVersion.articleId.id,
                    heading.text,
                    heading.sortOrder
                )
            }
        } catch (e: Exception) {
            LOG.warn("Failed to migrate headings of article version '${articleVersion.id}'", e)
            toMigrate.status = MigrationStatus.FAILED
            return toMigrate
        }
        // Writes the rewritten content, which now carries heading ids, to the stored version; the
        // flush of articleVersionRepository in the batch loop follows this.
        articleVersionRepository.findById(articleVersion.id.id).ifPresent { it.content = migratedContent }
        articleHeadingRepository.saveAll(headings)
        // The status is set on the passed row, and the caller saves it.
        toMigrate.status = MigrationStatus.MIGRATED
        return toMigrate
    }

    @Transactional
    fun exportArticles(articleIds: List<ArticleId>, baseURL: String): Map<ArticleId, String> {
        return articleVersionRepository
            .findLatestProsemirrorContent(
                articleIds.map(ArticleId::id)
            ).associate { (id, export) ->
                ArticleId(id) to convertJSONStringToPMNode(export).toDom(baseURL)
            }
    }

    /**
     * Passes raw UUIDs through. The meaning and order of each pair are defined by the repository
     * query.
     */
    @Transactional
    fun findWikiIdsForArticles(articleIds: List<ArticleId>): List<Pair<UUID, UUID>> {
        return articleRepository.findWikiIdForArticles(articleIds.map(ArticleId::id))
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(ArticleService::class.java)

        /**
         * Number of pending migration rows fetched per loop iteration.
         */
        private const val BATCH_SIZE = 100

        /**
         * The flag lives in the companion object, so it is shared by all instances for the life of
         * the class and is only ever set to true.
         */
        private var articlesHeadersMigrationFinished = false
    }
}
