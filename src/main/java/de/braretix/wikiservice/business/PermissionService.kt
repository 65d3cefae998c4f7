/*
 * Stores wiki permissions in the database and mirrors them, along with wiki and article items, to
 * an external permission system through two Kafka producers. Each mutating method runs in a
 * transaction and hands its publishing work to transactionUtils.afterCommit. That work is written
 * as PermissionInstruction values, which executePermissionInstructions publishes in list order
 * before waiting on the results. republishPermissions rebuilds every item and role from the
 * repositories instead of sending targeted changes. The read methods turn stored DbPermission rows
 * into Permission values.
 */
package de.braretix.wikiservice.business

import de.braretix.permission.client.kafka.MultiRoleAssignmentProducer
import de.braretix.permission.client.kafka.PermissionItemProducer
import de.braretix.permission.client.kafka.WaitForOffsetException
import de.braretix.permission.client.kafka.WaitForOffsets
import de.braretix.permission.client.model.Role
import de.braretix.wikiservice.business.model.Article
import de.braretix.wikiservice.business.model.Permission
import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.model.AbstractId
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.model.WikiPermissionModifiedEvent
import de.braretix.wikiservice.persistence.ArticleRepository
import de.braretix.wikiservice.persistence.PermissionRepository
import de.braretix.wikiservice.persistence.WikiRepository
import de.braretix.wikiservice.persistence.model.DbArticle
import de.braretix.wikiservice.persistence.model.DbPermission
import de.braretix.wikiservice.persistence.model.DbWiki
import de.braretix.wikiservice.util.checkAllMatched
import de.braretix.wikiservice.util.TransactionUtils

import java.util.Optional
import java.util.UUID
import java.util.stream.Stream

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class PermissionService(
    private val wikiRepository: WikiRepository,
    private val articleRepository: ArticleRepository,
    private val multiRoleAssignmentProducer: MultiRoleAssignmentProducer,
    private val permissionItemProducer: PermissionItemProducer,
    private val permissionRepository: PermissionRepository,
    private val transactionUtils: TransactionUtils,
    private val applicationEventPublisher: ApplicationEventPublisher,
) {
    private val log: Logger = LoggerFactory.getLogger(PermissionService::class.java)

    @Transactional
    fun addPermissionItemForNewArticle(articleId: ArticleId, wikiId: WikiId) {
        // The article item is published with the wiki id in its optional second slot, the slot
        // that wiki items fill with their tenant id.
        return transactionUtils.afterCommit {
            executePermissionInstructions(listOf(PermissionInstruction.AddArticleInstruction(articleId, wikiId)))
        }
    }

    @Transactional
    fun addPermissionItemForNewWiki(wikiId: WikiId, tenantId: TenantId) {
        return transactionUtils.afterCommit {
            executePermissionInstructions(listOf(PermissionInstruction.AddWikiInstruction(wikiId, tenantId)))
        }
    }

    @Transactional
    fun removePermissionsForDeletedWiki(wikiId: WikiId) {
        return transactionUtils.afterCommit {
            log.debug("Removing role replacements and item for deleted wiki $wikiId")
            // Maps every PermissionType role of this wiki to an empty list, so with three types
            // there are three entries. The replacements come before the item delete in the list,
            // so the grantees are cleared before the item is deleted.
            val emptyReplacements = PermissionType.entries.associate { permissionRole(wikiId, it) to emptyList<Role>() }
            val permissionInstructions = listOf(
                PermissionInstruction.PublishReplacementsInstruction(emptyReplacements),
                PermissionInstruction.DeleteItemInstruction(wikiId),
            )
            executePermissionInstructions(permissionInstructions)
        }
    }

    @Transactional
    fun removePermissionsForDeletedArticle(articleId: ArticleId) {
        return transactionUtils.afterCommit {
            val permissionInstructions = listOf(PermissionInstruction.DeleteItemInstruction(articleId))
            executePermissionInstructions(permissionInstructions)
        }
    }

    @Transactional
    fun deletePermissionsForGrantee(granteeId: GranteeId) {
        val permissionsToRemove = permissionRepository.findAllByGranteeId(granteeId.granteeId)
        // With no stored rows for the grantee, nothing is deleted, republished or announced.
        if (permissionsToRemove.isEmpty()) {
            return
        }
        val permissionsIds = permissionsToRemove.map { it.id }.toSet()
        // Collected as a set so each wiki gets one modified event, even when the grantee held
        // several permissions in it.
        val wikiIds = permissionsToRemove.map { it.wikiId }.toSet()
        permissionRepository.deleteAllById(permissionsIds)
        transactionUtils.afterCommit {
            // This republishes every wiki, article and role from the repositories rather than
            // sending replacements only for the affected wikis.
            republishPermissions()
            for (wikiUuid in wikiIds) {
                applicationEventPublisher.publishEvent(WikiPermissionModifiedEvent(WikiId(wikiUuid)))
            }
        }
    }

    private fun createPermissions(wikiId: WikiId, permissions: Map<PermissionType, List<GranteeId>>): List<Permission> {
        // Each grantee entry becomes a row with a fresh random UUID. Nothing here removes
        // duplicates, so a grantee listed twice under one type is saved twice.
        val newPermissions = permissions.flatMap { (permissionType, granteeIds) ->
            granteeIds.map { DbPermission(UUID.randomUUID(), wikiId.id, permissionType, it.granteeId) }
        }
        return permissionRepository.saveAll(newPermissions)
            .map { DbPermission.toPermission(it) }
    }

    private fun validatePermissions(permissions: Map<PermissionType, List<GranteeId>>) {
        // Checks grantees across all permission types at once, and the exception lists every one
        // that fails isProfileOrUserGroup.
        val unsupportedGranteeIds = permissions.values.flatten().filter { !it.isProfileOrUserGroup() }
        if (unsupportedGranteeIds.isNotEmpty()) {
            throw java.lang.IllegalArgumentException("Following granteeIds are not supported (required User Group or Profile):\n$unsupportedGranteeIds")
        }
    }

    @Transactional
    fun setPermissions(wikiId: WikiId, permissions: Map<PermissionType, List<GranteeId>>): List<Permission> {
        // validate if all grantees are of required type: profile or user group
        log.debug("Validating new permissions for $wikiId")
        // Validation runs before the delete below, so invalid input throws while the wiki's
        // existing rows are still untouched.
        validatePermissions(permissions)

        log.debug("Deleting previous permissions for wiki $wikiId")
        permissionRepository.deleteByWikiId(wikiId.id)
        // Flushing here sends the delete to the database before the new rows for the same wiki are
        // saved in this transaction.
        permissionRepository.flush()

        // save new in Db
        log.debug("Creating new permissions for wiki $wikiId in database")
        val createdPermissions = createPermissions(wikiId, permissions)

        transactionUtils.afterCommit {
            // The try/finally ensures the modified event is still published when building or
            // publishing the replacements throws. WaitForOffsetException never reaches this point,
            // because executePermissionInstructions catches it.
            try {
                // publish new and removed grantees for changed permissions (removal is important)
                log.debug("Publishing new role replacements for wiki $wikiId")
                // A type passed with an empty grantee list yields an empty replacement, which
                // clears that role.
                val replacements = permissions.map { (type, granteeIds) ->
                    permissionRole(wikiId, type) to granteeIds.map { it.toRole() }
                }
                val roleReplacements = replacements.toMap().toMutableMap()
                val typeRoles = PermissionType.entries.map { permissionRole(wikiId, it) }
                // Adds an empty list for every type missing from the input. If only one type is
                // passed, the other types' roles are replaced with nothing, so grantees removed by
                // this call are also removed remotely.
                for (typeRole in typeRoles) {
                    roleReplacements.getOrPut(typeRole) { emptyList() }
                }
                executePermissionInstructions(listOf(PermissionInstruction.PublishReplacementsInstruction(roleReplacements)))
            } finally {
                // publish event for wiki permissions changed
                log.debug("Publishing permissions modified event for wiki $wikiId")
                applicationEventPublisher.publishEvent(WikiPermissionModifiedEvent(wikiId))
            }
        }

        return createdPermissions
    }

    /**
     * Not transactional itself. It loads all wikis and articles, and publishes wiki items before
     * article items, then roles.
     */
    fun republishPermissions() {
        val wikis = wikiRepository.findAll().map { DbWiki.toWiki(it) }.toSet()
        val articles = articleRepository.findAll().map { DbArticle.toArticle(it) }.toSet()
        log.debug("Republishing permission items for wikis")
        republishWikiItems(wikis)
        republishArticleItems(articles)

        log.debug("Republishing role replacements")
        // republish role assignments = permissions
        republishRoles()
    }

    private fun republishRoles() {
        // Replacements are computed inside the republish block from findAllForActiveWikis, grouped
        // by wiki and type role. A wiki or type with no rows gets no entry here, unlike in
        // setPermissions.
        multiRoleAssignmentProducer.republishForAllItemRoles("WIKI_WIKI") {
            val roleReplacements = permissionRepository.findAllForActiveWikis()
                .groupBy { permissionRole(WikiId(it.wikiId), it.type) }
                .mapValues { (_, permissions) ->
                    permissions.map { GranteeId(it.granteeId).toRole() }
                }
            multiRoleAssignmentProducer.publishRoleReplacements(roleReplacements)
        }
    }

    private fun republishWikiItems(wikis: Set<Wiki>) {
        // Every wiki item is published with its tenant id inside the WIKI_WIKI republish block.
        permissionItemProducer.republish("WIKI_WIKI") {
            wikis.forEach {
                permissionItemProducer.publishItem(
                    it.id.toString(),
                    Optional.of(it.tenantId.toString()),
                )
            }
        }
    }

    private fun republishArticleItems(articles: Set<Article>) {
        // Same pattern as the wiki items, using the WIKI_ARTICLE scope and each article's wiki id.
        permissionItemProducer.republish("WIKI_ARTICLE") {
            articles.forEach {
                permissionItemProducer.publishItem(
                    it.id.toString(),
                    Optional.of(it.wikiId.toString()),
                )
            }
        }
    }

    fun getPermissionsByWikiIds(wikiIds: Set<WikiId>): Map<WikiId, List<Permission>> {
        val permissions = permissionRepository.findAllByWikiIds(wikiIds.map { it.id }.toSet())
        // Every requested id appears in the result, mapped to an empty list when the repository
        // returned nothing for it.
        return wikiIds.associateWith { permissions.getOrDefault(it, emptyList()).map { permission -> DbPermission.toPermission(permission) } }
    }

    fun getPermissionsByWikiId(wikiId: WikiId): List<Permission> {
        // The repository map is keyed by WikiId, so the lookup uses the typed id rather than its
        // raw id.
        return permissionRepository.findAllByWikiIds(setOf(wikiId.id))
            .getOrDefault(wikiId, emptyList())
            .map { DbPermission.toPermission(it) }
    }

    /**
     * Sealed, so the when in executePermissionInstructions must cover every subclass.
     */
    private sealed class PermissionInstruction {
        class DeleteItemInstruction(val itemId: AbstractId) : PermissionInstruction()
        class AddArticleInstruction(val articleId: ArticleId, val wikiId: WikiId) : PermissionInstruction()
        class AddWikiInstruction(val wikiId: WikiId, val tenantId: TenantId) : PermissionInstruction()
        class PublishReplacementsInstruction(val replacements: Map<Role, List<Role>>) :
            PermissionInstruction()
    }

    private fun executePermissionInstructions(instructions: List<PermissionInstruction>) {
        // Collects whatever each publish call returns, so that WaitForOffsets can wait on all of
        // them after every instruction has been sent.
        val offsetConsumer = Stream.builder<Any>()
        instructions.forEach {
            // Using the when as an expression through checkAllMatched makes the compiler reject a
            // new subclass that has no branch here.
            when (it) {
                is PermissionInstruction.AddArticleInstruction -> offsetConsumer.accept(
                    permissionItemProducer.publishItem(
                        it.articleId.toString(),
                        Optional.of(it.wikiId.toString())
                    )
                )

                is PermissionInstruction.AddWikiInstruction -> offsetConsumer.accept(
                    permissionItemProducer.publishItem(
                        it.wikiId.toString(),
                        Optional.of(it.tenantId.toString())
                    )
                )

                is PermissionInstruction.DeleteItemInstruction -> offsetConsumer.accept(
                    permissionItemProducer.publishDeletedItem(
                        it.itemId.toString()
                    )
                )

                is PermissionInstruction.PublishReplacementsInstruction -> offsetConsumer.accept(
                    multiRoleAssignmentProducer.publishRoleReplacements(it.replacements)
                )
            }.checkAllMatched
        }
        // Waiting starts only after every message is published. WaitForOffsetException is logged
        // and swallowed so callers carry on, while any other exception propagates.
        try {
            WaitForOffsets(offsetConsumer.build()).waitForOffsets()
        } catch (ex: WaitForOffsetException) {
            log.error("error while waiting for response from permission service", ex)
        }
    }

    @Transactional
    fun removePermissionsForWikis(wikiIds: Set<WikiId>) {
        // Only deletes rows. No items, roles or events are published here.
        permissionRepository.deleteAllByWikiIds(wikiIds.map { it.id }.toSet())
    }

    companion object {
        /**
         * setPermissions, wiki removal and republishing all build role keys with this function, so
         * their replacements address the same role for a given wiki and type.
         */
        fun permissionRole(wikiId: WikiId, permissionType: PermissionType): Role {
            return Role.itemRole(permissionType.name, wikiId.toString())
        }
    }
}
