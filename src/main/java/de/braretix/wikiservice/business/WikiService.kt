/*
 * Manages the wikis of a tenant: it creates, reads, lists, updates and deletes them, stores them
 * through WikiRepository and turns each DbWiki row into a Wiki with DbWiki.toWiki. Create and
 * update check the title and description, check a new cover image through DriveService by its MIME
 * prefix, and publish a WikiModifiedEvent only once the surrounding transaction commits. The
 * preview and move-target queries run tenant-wide for profiles that may manage the tenant's wikis,
 * and otherwise filter by the profile's roles, which are mapped to grantee ids through
 * GranteeId.toGranteeId. Deleting a wiki first removes its articles, chapters and permissions, and
 * removeDeletedWikis then purges rows by deletion id.
 */
package de.braretix.wikiservice.business

import de.braretix.permission.client.model.Role
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.business.exceptions.EmptyTitleOrDescriptionException
import de.braretix.wikiservice.business.exceptions.WikiCoverImageNotImageException
import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.business.model.WikiMoveTarget
import de.braretix.wikiservice.business.model.WikiPreview
import de.braretix.wikiservice.drive.DriveService
import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.DriveDocumentId
import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.model.WikiModifiedEvent
import de.braretix.wikiservice.persistence.WikiRepository
import de.braretix.wikiservice.persistence.model.DbDeletion
import de.braretix.wikiservice.persistence.model.DbWiki
import de.braretix.wikiservice.persistence.model.DbWikiOverview
import de.braretix.wikiservice.translation.TranslationService
import de.braretix.wikiservice.util.TransactionUtils
import de.braretix.wikiservice.util.getSort
import org.springframework.context.ApplicationEventPublisher
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageImpl
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.util.UUID
import java.util.stream.Stream

@Service
class WikiService(
    private val wikiRepository: WikiRepository,
    private val chapterService: ChapterService,
    private val articleService: ArticleService,
    private val permissionService: PermissionService,
    private val subscriptionService: SubscriptionService,
    private val transactionUtils: TransactionUtils,
    private val applicationEventPublisher: ApplicationEventPublisher,
    private val authorizationService: AuthorizationService,
    private val translationService: TranslationService,
    private val driveService: DriveService
) {
    /**
     * Creates a wiki with a fresh random id and subscribes its creator to it. The event is
     * published only after commit, so a rejected cover image or a failed save publishes nothing.
     */
    @Transactional
    fun create(
        title: String,
        description: String,
        coverImageDocumentId: DriveDocumentId?,
        creator: ProfileId,
        tenantId: TenantId
    ): Wiki {
        // isBlank also rejects whitespace-only input, so a title of "   " throws just like an
        // empty one.
        if (title.isBlank() || description.isBlank()) {
            throw EmptyTitleOrDescriptionException()
        }
        // The id is generated before the row is saved because persistFile below already needs the
        // wiki id as its second argument.
        val wikiId = WikiId(UUID.randomUUID())
        if (coverImageDocumentId != null) {
            val coverImageAttachment =
                driveService.persistFile(
                    coverImageDocumentId.id.toString(),
                    wikiId.toString(),
                    creator
                )
            // Only the MIME type of the attachment returned by persistFile decides acceptance:
            // "image/png" passes, while "application/pdf" throws and the transaction is not
            // committed.
            if (!coverImageAttachment.mimeType.startsWith("image/")) {
                throw WikiCoverImageNotImageException()
            }
        }
        // The title is stored trimmed, but the description is stored exactly as given.
        val wiki =
            DbWiki.toWiki(
                wikiRepository.saveAndFlush(
                    DbWiki(
                        wikiId.id,
                        title.trim(),
                        description,
                        coverImageDocumentId?.id,
                        tenantId.id,
                        creator.id,
                        null
                    )
                )
            )
        // The permission item and the creator's FAVORITE_WITH_NOTIFICATIONS subscription are
        // written in the same transaction as the wiki row.
        permissionService.addPermissionItemForNewWiki(wiki.id, tenantId)
        subscriptionService.setSubscription(
            wiki.id,
            creator,
            SubscriptionState.FAVORITE_WITH_NOTIFICATIONS
        )
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(WikiModifiedEvent(wiki.id))
        }
        return wiki
    }

    /**
     * getReferenceById returns a lazy JPA reference, and toWiki reads it while the transaction is
     * still open; an unknown id surfaces as an entity-not-found error when the reference is
     * accessed.
     */
    @Transactional
    fun read(wikiId: WikiId): Wiki =
        DbWiki.toWiki(wikiRepository.getReferenceById(wikiId.id))

    fun readByIds(wikiIds: Set<WikiId>): Map<WikiId, Wiki> {
        // An empty input returns an empty map without querying the repository.
        return if (wikiIds.isEmpty()) {
            emptyMap()
        } else {
            wikiRepository.findByIds(wikiIds.map(WikiId::id).toSet())
                .map { (wikiId, wiki) ->
                    WikiId(wikiId) to DbWiki.toWiki(wiki)
                }
                .toMap()
        }
    }

    fun readAll(): List<Wiki> =
        wikiRepository.findAll().map(DbWiki.Companion::toWiki)

    fun streamAllIds(): Stream<UUID> =
        wikiRepository.streamAllIds()

    /**
     * page is zero-based, as PageRequest expects, and results are sorted by title in ascending
     * order.
     */
    fun readByRoles(roles: Set<Role>, page: Int, limit: Int, tenantId: TenantId): List<Wiki> {
        val granteeIds =
            roles.map(GranteeId::toGranteeId).map { it.granteeId }
                .toSet()
        return wikiRepository.findAllByPermissionRoles(
            granteeIds,
            tenantId.id,
            PageRequest.of(page, limit, Sort.by(Sort.Direction.ASC, "title"))
        ).get().map(DbWiki.Companion::toWiki).toList()
    }

    fun getPreviewPage(
        profileId: ProfileId,
        page: Int,
        pageSize: Int,
        sortKey: DbWikiOverview.Companion.Sort,
        sortDirection: DbWikiOverview.Companion.Direction,
        tenantId: TenantId,
        translationLanguage: String?
    ): Page<WikiPreview> {
        // getValue throws if the map returned by the authorization service has no entry for this
        // tenant.
        val maySeeAllWikis = authorizationService.mayTenantManageWikis(setOf(tenantId), profileId).getValue(tenantId)
        // Managers get all previews of the tenant for this profile, while everyone else gets only
        // the wikis granted to one of their roles.
        val result = PageRequest.of(page, pageSize, getSort(sortKey, sortDirection))
            .let { pageable ->
                if (maySeeAllWikis) {
                    wikiRepository.findWikiPreviewsByProfileAndTenant(
                        profileId.id,
                        tenantId.id,
                        pageable
                    )
                } else {
                    wikiRepository.findWikiPreviewsByRolesAndTenantAndProfile(
                        authorizationService.getUserRoles(profileId)
                            .map { role -> GranteeId.toGranteeId(role).granteeId }
                            .toSet(),
                        profileId.id,
                        tenantId.id,
                        pageable
                    )
                }
            }
        // Only the content is translated; the original pageable and total count are kept, so the
        // paging metadata still matches the query.
        return PageImpl(translationService.translate(result.toList(), translationLanguage, tenantId), result.pageable, result.totalElements)
    }

    fun getWikiMoveTargets(
        profileId: ProfileId,
        query: String,
        tenantId: TenantId
    ): List<WikiMoveTarget> {
        val maySeeAllWikis = authorizationService.mayTenantManageWikis(setOf(tenantId), profileId).getValue(tenantId)
        // Always returns at most the first 30 matches, ordered by title, for the given query
        // string.
        return PageRequest.of(0, 30, Sort.by(Sort.Order.asc("title"))).let { pageable ->
            if (maySeeAllWikis) {
                wikiRepository.findWikiMoveTargetsByTenant(
                    tenantId.id,
                    query,
                    pageable
                )
            } else {
                wikiRepository.findWikiMoveTargetsByRolesAndTenant(
                    authorizationService.getUserRoles(profileId)
                        .map { role -> GranteeId.toGranteeId(role).granteeId }
                        .toSet(),
                    query,
                    tenantId.id,
                    pageable
                )
            }
        }
    }

    /**
     * Same role and tenant filter as readByRoles, further narrowed to the wikis that the
     * subscriber subscribes to.
     */
    fun readByRolesAndSubscriber(
        roles: Set<Role>,
        subscriber: ProfileId,
        page: Int,
        limit: Int,
        tenantId: TenantId
    ): List<Wiki> {
        val granteeIds =
            roles.map(GranteeId::toGranteeId).map { it.granteeId }
                .toSet()
        return wikiRepository.findAllByPermissionRolesAndSubscriber(
            granteeIds,
            tenantId.id,
            subscriber.id,
            PageRequest.of(page, limit, Sort.by(Sort.Direction.ASC, "title"))
        ).get().map(DbWiki.Companion::toWiki).toList()
    }

    /**
     * linkedSetOf keeps the order in which the repository returned the rows.
     */
    fun findWikisByTenant(tenantId: TenantId): Set<Wiki> =
        wikiRepository.findAllByTenantId(tenantId.id).mapTo(linkedSetOf(), DbWiki.Companion::toWiki)

    fun readByTenant(tenantId: TenantId, page: Int, limit: Int): List<Wiki> =
        wikiRepository.findAllByTenantId(
            tenantId.id,
            PageRequest.of(page, limit, Sort.by(Sort.Direction.ASC, "title"))
        )
            .map(DbWiki.Companion::toWiki)
            .toList()

    fun readByTenantAndSubscriber(tenantId: TenantId, subscriber: ProfileId, page: Int, limit: Int): List<Wiki> =
        wikiRepository.findAllByTenantIdAndSubscriber(
            tenantId.id,
            subscriber.id,
            PageRequest.of(page, limit, Sort.by(Sort.Direction.ASC, "title"))
        )
            .map(DbWiki.Companion::toWiki)
            .toList()

    /**
     * A null argument means "leave unchanged" for the title and description. For the cover image,
     * however, null clears the image, because of the comparison further down.
     */
    @Transactional
    fun update(
        wikiId: WikiId,
        newTitle: String?,
        newDescription: String?,
        newCoverImageDocumentId: DriveDocumentId?,
        updater: ProfileId
    ): Wiki {
        // Rejects values that are present but blank: a newTitle of " " throws, while a null
        // newTitle passes and keeps the old title.
        if (newTitle.isNotNullButEmpty || newDescription.isNotNullButEmpty) {
            throw EmptyTitleOrDescriptionException()
        }
        val wiki = wikiRepository.getReferenceById(wikiId.id)
        // The drive is called only when the cover image actually changes, so resending the current
        // cover id neither re-persists the file nor re-checks it.
        if (newCoverImageDocumentId != null && newCoverImageDocumentId.id != wiki.coverImageDocumentId) {
            val coverImageAttachment =
                driveService.persistFile(
                    newCoverImageDocumentId.id.toString(),
                    wikiId.toString(),
                    updater
                )
            if (!coverImageAttachment.mimeType.startsWith("image/")) {
                throw WikiCoverImageNotImageException()
            }
        }
        if (newTitle != null) {
            wiki.title = newTitle.trim()
        }
        if (newDescription != null) {
            wiki.description = newDescription
        }
        // With an existing cover and a null newCoverImageDocumentId the two ids differ, so the
        // cover is set to null.
        if (newCoverImageDocumentId?.id != wiki.coverImageDocumentId) {
            wiki.coverImageDocumentId = newCoverImageDocumentId?.id
        }
        // modifiedBy is set, and the row saved, even when no field changed.
        wiki.modifiedBy = updater.id
        val updatedWiki = DbWiki.toWiki(wikiRepository.saveAndFlush(wiki))
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(WikiModifiedEvent(updatedWiki.id))
        }
        return updatedWiki
    }

    /**
     * True only for a non-null string that is empty or whitespace after trimming; a null string
     * yields false.
     */
    private val String?.isNotNullButEmpty: Boolean
        get() = (this != null) && this.trim().isBlank()

    @Transactional
    fun delete(wikiId: WikiId, deletionId: DeletionId): Wiki {
        // The wiki is read before anything is deleted, so the returned Wiki shows its state before
        // deletion.
        val wiki = read(wikiId)
        // Articles go first, then chapters, then permissions, and the wiki row last, all under the
        // same deletionId.
        articleService.deleteWikiArticles(wikiId, deletionId)
        chapterService.deleteWikiChapters(wikiId, deletionId)
        permissionService.removePermissionsForDeletedWiki(wikiId)
        wikiRepository.deleteById(wikiId.id, deletionId.id)
        transactionUtils.afterCommit {
            applicationEventPublisher.publishEvent(WikiModifiedEvent(wikiId))
        }
        return wiki
    }

    @Transactional
    fun removeDeletedWikis(deletions: Set<@JvmWildcard DbDeletion>) {
        // Only deletions of type WIKI_WIKI give wiki ids whose permissions are removed; other item
        // types are skipped here.
        val wikiIdsToRemovePermissionsFrom =
            deletions.mapNotNullTo(mutableSetOf()) { deletion ->
                if (deletion.itemType == IdType.WIKI_WIKI) {
                    WikiId(deletion.itemId)
                } else {
                    null
                }
            }
        // checkNotNull throws for any deletion without an id, and it runs before any permissions
        // or rows are removed.
        val deletionIds = deletions.mapTo(mutableSetOf()) { deletion -> checkNotNull(deletion.id) }
        permissionService.removePermissionsForWikis(wikiIdsToRemovePermissionsFrom)
        // The rows are removed for all of the given deletion ids, not only the WIKI_WIKI ones.
        wikiRepository.deleteAllByDeletionIds(deletionIds)
    }

    /**
     * Unlike readByIds, this has no shortcut for an empty set and always queries the repository.
     */
    fun getWikisByIds(wikiIds: Set<WikiId>): Map<WikiId, Wiki> =
        wikiRepository.findByIds(
            wikiIds.map(WikiId::id).toSet()
        ).mapValues { DbWiki.toWiki(it.value) }.mapKeys { WikiId(it.key) }
}
