package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater

import de.braretix.wikiservice.application.model.ProfileDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.ContentCountDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.CreateOrUpdateWikiDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.PageDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.WikiDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.WikiMoveTargetDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.WikiPreviewDto
import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.toPageDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.business.ArticleService
import de.braretix.wikiservice.business.ChapterService
import de.braretix.wikiservice.business.DeletionService
import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.business.SubscriptionService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.model.DbWikiOverview
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service("WikiApplicationServiceForNewRestEndpoint")
class WikiApplicationService(
    private val wikiService: WikiService,
    private val chapterService: ChapterService,
    private val articleService: ArticleService,
    private val profileService: ProfileService,
    private val permissionApplicationService: PermissionApplicationService,
    private val subscriptionService: SubscriptionService,
    private val authorizationService: AuthorizationService,
    private val deletionService: DeletionService,
) {
    /**
     * Requires read access; the caller's subscription and manage/write flags are added to the
     * returned wiki.
     */
    fun read(wikiId: WikiId, authContext: AuthContext): WikiDto {
        authContext.checkReadWiki(wikiId)
        val wiki = wikiService.read(wikiId)
        val editor = wiki.modifiedBy.let { profileId ->
            ProfileDto.toDto(profileService.getById(profileId))
        }
        val subscription = subscriptionService.readWiki(wikiId, authContext.user)
        val isManager = authorizationService.mayManageWiki(wikiId, authContext.user)
        // A manager is always treated as a writer, so the write check is skipped when manage
        // rights are present.
        val isWriter = isManager || authorizationService.mayWriteWiki(wikiId, authContext.user)
        return WikiDto.toDto(
            wiki,
            editor,
            isManager,
            isWriter,
            subscription.isSubscribed,
        )
    }

    fun getWikiList(
        page: Int,
        pageSize: Int,
        sortKey: DbWikiOverview.Companion.Sort,
        sortDirection: DbWikiOverview.Companion.Direction,
        authContext: AuthContext,
    ): PageDto<WikiPreviewDto> {
        // Only wikis visible to the caller in their tenant are paged; page and pageSize are passed
        // through unchanged.
        return wikiService
            .getPreviewPage(
                authContext.user,
                page,
                pageSize,
                sortKey,
                sortDirection,
                authContext.tenantId,
            ).map(WikiPreviewDto::toDto)
            .toPageDto()
    }

    /**
     * Move targets are limited to the caller and tenant and filtered by the query string.
     */
    fun getWikiMoveTargetList(query: String, authContext: AuthContext) =
        wikiService.getWikiMoveTargets(authContext.user, query, authContext.tenantId).map(
            WikiMoveTargetDto::toDto,
        )

    /**
     * Creation and the initial permission grant share one transaction, so a failure while setting
     * permissions also rolls back the new wiki.
     */
    @Transactional
    fun create(input: CreateOrUpdateWikiDto, authContext: AuthContext): WikiDto {
        authContext.checkCreateWiki()
        val editor = ProfileDto.toDto(profileService.getById(authContext.user))
        return WikiDto
            .toDto(
                wikiService.create(
                    input.title,
                    input.description,
                    authContext.user,
                    authContext.tenantId,
                ),
                editor,
                true,
                true,
                true,
            ).also { wiki ->
                permissionApplicationService.setPermissionsForWikiCreation(
                    wiki.id,
                    authContext.user.toGranteeId(),
                    authContext,
                )
            }
    }

    fun getContentCount(wikiId: WikiId, authContext: AuthContext): ContentCountDto {
        authContext.checkReadWiki(wikiId)
        val chaptersCount = chapterService.countByWikiIds(setOf(wikiId))
        val articlesCount = articleService.countByWikiIds(setOf(wikiId))
        // The count maps may omit a wiki that has no chapters or articles, so a missing key counts
        // as zero.
        return ContentCountDto(
            chaptersCount[wikiId] ?: 0,
            articlesCount[wikiId] ?: 0,
        )
    }

    fun update(
        wikiId: WikiId,
        updateWikiDto: CreateOrUpdateWikiDto,
        authContext: AuthContext,
    ): WikiDto {
        authContext.checkWriteWiki(wikiId)
        val updatedWiki =
            wikiService.update(
                wikiId,
                updateWikiDto.title,
                updateWikiDto.description,
                authContext.user,
            )
        // The editor is taken from the updated wiki's modifiedBy rather than assumed to be the
        // caller.
        val editor = ProfileDto.toDto(profileService.getById(updatedWiki.modifiedBy))
        val isSubscribed = subscriptionService.readWiki(wikiId, authContext.user).isSubscribed
        return WikiDto.toDto(
            updatedWiki,
            editor,
            authorizationService.mayManageWiki(wikiId, authContext.user),
            true,
            isSubscribed,
        )
    }

    @Transactional
    fun delete(wikiId: WikiId, authContext: AuthContext): WikiDto {
        // Deletion requires manage rights, which is stricter than the read check that read()
        // repeats below.
        authContext.checkManageWiki(wikiId)
        // The DTO is built before the deletion runs, so the response still reflects the wiki as it
        // was; reading afterwards would see it already handed to the deletion task.
        val dto = read(wikiId, authContext)
        val task = deletionService.create(wikiId, authContext.user)
        wikiService.delete(wikiId, task)
        return dto
    }
}
