/*
 * Assembles wiki DTOs for callers by combining the wiki, profile, subscription, authorization and
 * translation services, and gates each operation through AuthContext checks. The DTO-based
 * operations on one wiki begin with a check, then load the wiki, resolve the last editor's profile
 * and work out manager and writer flags. The GraphQL-input overloads of create and update delegate
 * to the DTO-based ones and then set permissions through PermissionApplicationService. Listing
 * methods pass the tenant id from the auth context to the wiki service.
 */
package de.braretix.wikiservice.application

import de.braretix.wikiservice.application.model.ContentCountDto
import de.braretix.wikiservice.application.model.CreateOrUpdateWikiDto
import de.braretix.wikiservice.application.model.ProfileDto
import de.braretix.wikiservice.application.model.TranslatablePageDto
import de.braretix.wikiservice.application.model.TranslatablePageDto.Companion.toTranslatablePageDto
import de.braretix.wikiservice.application.model.UpdatePermissionItemDto
import de.braretix.wikiservice.application.model.WikiDto
import de.braretix.wikiservice.application.model.WikiMoveTargetDto
import de.braretix.wikiservice.application.model.WikiPreviewDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.business.ArticleService
import de.braretix.wikiservice.business.ChapterService
import de.braretix.wikiservice.business.DeletionService
import de.braretix.wikiservice.business.ProfileService
import de.braretix.wikiservice.business.SubscriptionService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.graphql.generated.CreateWikiInput
import de.braretix.wikiservice.graphql.generated.SetPermissionItemInput
import de.braretix.wikiservice.graphql.generated.UpdateWikiInput
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.model.DbWikiOverview.Companion.Direction
import de.braretix.wikiservice.persistence.model.DbWikiOverview.Companion.Sort
import de.braretix.wikiservice.translation.TranslationService
import de.braretix.wikiservice.translation.model.TranslationMetaData
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class WikiApplicationService(
    private val wikiService: WikiService,
    private val chapterService: ChapterService,
    private val articleService: ArticleService,
    private val profileService: ProfileService,
    private val permissionApplicationService: PermissionApplicationService,
    private val subscriptionService: SubscriptionService,
    private val authorizationService: AuthorizationService,
    private val translationService: TranslationService,
    private val deletionService: DeletionService,
) {
    /**
     * Same as the full read with no translation language.
     */
    fun read(wikiId: WikiId, authContext: AuthContext): WikiDto = read(wikiId, null, authContext)

    fun read(wikiId: WikiId, translationLanguage: String?, authContext: AuthContext): WikiDto {
        authContext.checkReadWiki(wikiId)
        val wiki = wikiService.read(wikiId)
        val editor = ProfileDto.toDto(
            profileService.getById(wiki.modifiedBy)
        )
        val subscription = subscriptionService.readWiki(wikiId, authContext.user)
        // Writer is implied by manager, so mayWriteWiki is only queried when the user is not a
        // manager.
        val isManager = authorizationService.mayManageWiki(wikiId, authContext.user)
        val isWriter = isManager || authorizationService.mayWriteWiki(wikiId, authContext.user)
        // Only the wiki is passed through translation; the editor, flags and subscription state
        // are built from untranslated sources.
        return WikiDto.toDto(
            translationService.translate(wiki, translationLanguage, authContext.tenantId),
            editor,
            isManager,
            isWriter,
            subscription.subscriptionState
        )
    }

    fun getWikiList(
        page: Int,
        pageSize: Int,
        sortKey: Sort,
        sortDirection: Direction,
        translationLanguage: String?,
        authContext: AuthContext,
    ): TranslatablePageDto<WikiPreviewDto> {
        val result = wikiService.getPreviewPage(
            authContext.user, page, pageSize, sortKey, sortDirection, authContext.tenantId, translationLanguage
        )
        // An empty page returns early, so no translation metadata is built even when a language
        // was requested.
        if (result.isEmpty) {
            return TranslatablePageDto.empty()
        }
        // The metadata carries the untranslated previews and the first translation error found
        val translationMetaData = translationLanguage?.let {
            // Only the first error code in page order is kept; later previews' error codes are
            // dropped.
            val translationErrorCode = result.firstOrNull { it.translationMetaData?.errorCode != null }
                ?.translationMetaData?.errorCode
            TranslationMetaData(
                targetLanguage = it,
                sourceLanguage = null,
                sourceData = result.toTranslatablePageDto(null) { wikiPreview ->
                    wikiPreview.translationMetaData?.sourceData?.let {
                        WikiPreviewDto.toDto(it)
                    } ?: WikiPreviewDto.toDto(wikiPreview)
                }, errorCode = translationErrorCode
            )
        }
        // The main page holds the previews as returned, translated or not, with the metadata
        // attached.
        return result.toTranslatablePageDto(translationMetaData) { WikiPreviewDto.toDto(it) }
    }

    fun getWikiMoveTargetList(query: String, authContext: AuthContext): List<WikiMoveTargetDto> =
        wikiService.getWikiMoveTargets(authContext.user, query, authContext.tenantId)
            .map {
                WikiMoveTargetDto.toDto(it)
            }

    @Transactional
    fun create(input: CreateOrUpdateWikiDto, authContext: AuthContext): WikiDto {
        authContext.checkCreateWiki()
        val profile = ProfileDto.toDto(
            profileService.getById(authContext.user)
        )
        // The creator's flags and subscription state are fixed here rather than read back from the
        // authorization and subscription services.
        val dto = WikiDto.toDto(
            wikiService.create(input.title, input.description, input.coverImageDocumentId, authContext.user, authContext.tenantId),
            profile,
            true,
            true,
            SubscriptionState.FAVORITE_WITH_NOTIFICATIONS,
        )
        // Creation permissions are set only when the creator belongs to the tenant; otherwise the
        // wiki is returned with no permissions assigned here.
        if (authorizationService.isMemberOfTenant(profile.profileId, authContext.tenantId)) {
            permissionApplicationService.setPermissionsForWikiCreation(dto.id, authContext.user.toGranteeId(), authContext)
        }
        return dto
    }

    fun getContentCount(wikiId: WikiId, authContext: AuthContext): ContentCountDto {
        authContext.checkReadWiki(wikiId)
        // A wiki absent from the count map counts as zero, e.g. a new wiki with no chapters yields
        // 0 rather than an error.
        val chapterCount = chapterService.countByWikiIds(setOf(wikiId))[wikiId] ?: 0
        val articleCount = articleService.countByWikiIds(setOf(wikiId))[wikiId] ?: 0
        return ContentCountDto(chapterCount.toLong(), articleCount.toLong())
    }

    fun update(wikiId: WikiId, updateWikiDto: CreateOrUpdateWikiDto, authContext: AuthContext): WikiDto {
        authContext.checkWriteWiki(wikiId)
        val updatedWiki = wikiService.update(
            wikiId, updateWikiDto.title, updateWikiDto.description, updateWikiDto.coverImageDocumentId, authContext.user
        )
        val editor = ProfileDto.toDto(
            profileService.getById(updatedWiki.modifiedBy)
        )
        val subscriptionState = subscriptionService.readWiki(wikiId, authContext.user).subscriptionState
        // Writer is passed as true because checkWriteWiki has already succeeded; the manager flag
        // is still looked up.
        return WikiDto.toDto(
            updatedWiki,
            editor,
            authorizationService.mayManageWiki(wikiId, authContext.user),
            true,
            subscriptionState
        )
    }

    @Transactional
    fun delete(wikiId: WikiId, authContext: AuthContext): WikiDto {
        authContext.checkManageWiki(wikiId)
        // The wiki is read before deletion so the returned DTO shows its state before removal.
        // This read repeats the read-access check.
        val wiki = read(wikiId, null, authContext)
        // A deletion record is created first and its id is handed to the wiki deletion, linking
        // the two.
        val deletionId = deletionService.create(wikiId, authContext.user)
        wikiService.delete(wikiId, deletionId)
        return wiki
    }

    /**
     * Wikis granted to one of the user's roles, ordered by title; page is zero-based and size
     * defaults to 20.
     */
    fun getWikis(onlySubscribedWikis: Boolean, page: Int?, size: Int?, authContext: AuthContext): List<WikiDto> {
        val roles = authorizationService.getUserRoles(authContext.user)
        val wikis = if (onlySubscribedWikis) {
            // A missing page defaults to 0 and a missing size to 20, in both branches.
            wikiService.readByRolesAndSubscriber(roles, authContext.user, page ?: 0, size ?: 20, authContext.tenantId)
        } else {
            wikiService.readByRoles(roles, page ?: 0, size ?: 20, authContext.tenantId)
        }
        // Each listed wiki is loaded again through read, so every entry repeats the access check
        // and the profile, subscription and authorization lookups.
        return wikis.map { read(it.id, authContext) }
    }

    /**
     * Not transactional on purpose: the creator's manager role is published after the creation
     * commits, and setting further permissions needs it. The creator stays manager.
     */
    fun create(input: CreateWikiInput, authContext: AuthContext): WikiDto {
        // No cover image is set on creation; the arguments follow the title, cover image,
        // description order of CreateOrUpdateWikiDto.
        val wiki = create(CreateOrUpdateWikiDto(input.title, null, input.description), authContext)
        if (input.permissions.isNotEmpty()) {
            // The creator is appended as MANAGER so that the replacing permission list still
            // contains them.
            val creator = UpdatePermissionItemDto(authContext.user.toGranteeId(), PermissionType.MANAGER)
            permissionApplicationService.setWikiPermissions(wiki.id, input.permissions.toDtos() + creator, authContext)
        }
        return wiki
    }

    /**
     * Null fields stay unchanged; permissions, when given, replace the wiki's permissions.
     */
    fun update(wikiId: WikiId, input: UpdateWikiInput, authContext: AuthContext): WikiDto {
        val wiki = wikiService.read(wikiId)
        // The cover image is always kept from the stored wiki, and title and description fall back
        // to the stored values when null.
        val dto = CreateOrUpdateWikiDto(input.title ?: wiki.title, wiki.coverImageDocumentId, input.description ?: wiki.description)
        return update(wikiId, dto, authContext).also {
            // Permissions are applied only after the field update has returned; a null list leaves
            // them untouched.
            input.permissions?.let { permissionApplicationService.setWikiPermissions(wikiId, it.toDtos(), authContext) }
        }
    }

    private fun List<SetPermissionItemInput>.toDtos() =
        map { UpdatePermissionItemDto(it.granteeId, PermissionType.valueOf(it.type.name)) }
}
