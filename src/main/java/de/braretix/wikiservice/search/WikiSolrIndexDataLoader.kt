/*
 * Keeps the wiki app's search index in step with wikis, chapters and articles. Event listeners
 * only queue the changed id for a full index, and loadFullData, overridden from the shared base
 * loader, turns a batch of ids into documents. It splits the ids by kind, batch-loads articles
 * with their published or draft versions, chapters, and every wiki they belong to. It then derives
 * each wiki's read and write role sets from stored permissions plus superadmin and tenant manager.
 * Chapters and articles carry no role lists; they point at their parent wiki for visibility.
 */
package de.braretix.wikiservice.search

import de.braretix.permission.client.model.Role
import de.braretix.search.shared.DefaultSolrIndexDataLoader
import de.braretix.search.shared.LoaderContext
import de.braretix.search.shared.SolrIndexQueue
import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.JustSocialFullUpdateSolrDocument
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchType.WIKI_ARTICLE
import de.braretix.search.shared.model.SearchType.WIKI_CHAPTER
import de.braretix.search.shared.model.SearchType.WIKI_WIKI
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId
import de.braretix.wikiservice.business.ArticleService
import de.braretix.wikiservice.business.ChapterService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.business.exceptions.ArticleVersionNotFoundException
import de.braretix.wikiservice.business.model.Article
import de.braretix.wikiservice.business.model.ArticleVersion
import de.braretix.wikiservice.business.model.Chapter
import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.model.ArticleCreatedEvent
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleUpdatedEvent
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ChapterModifiedEvent
import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.model.WikiModifiedEvent
import de.braretix.wikiservice.model.WikiPermissionModifiedEvent
import de.braretix.wikiservice.persistence.PermissionRepository
import de.braretix.wikiservice.persistence.model.DbPermission
import de.braretix.wikiservice.util.toAbstractId
import de.braretix.wikiservice.util.toSearchableId
import java.util.stream.Stream
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.event.EventListener
import org.springframework.scheduling.annotation.Async
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
class WikiSolrIndexDataLoader(
    @Value("\${just.version}")
    justVersion: String,
    private val solrIndexQueue: SolrIndexQueue,
    private val wikiService: WikiService,
    private val chapterService: ChapterService,
    private val articleService: ArticleService,
    private val permissionRepository: PermissionRepository,
) : DefaultSolrIndexDataLoader(JustApp.WIKI, justVersion, solrIndexQueue) {

    /**
     * Each listener runs off the publishing thread and only queues the one id with its type for a
     * full index; the document itself is built later in loadFullData.
     */
    @Async
    @EventListener
    fun handleWikiModified(evt: WikiModifiedEvent) {
        solrIndexQueue.queueFullIndex(listOf(evt.id.toSearchableId()), SearchType.WIKI_WIKI)
    }

    @Async
    @EventListener
    fun handleArticleCreated(evt: ArticleCreatedEvent) {
        solrIndexQueue.queueFullIndex(listOf(evt.id.toSearchableId()), SearchType.WIKI_ARTICLE)
    }

    @Async
    @EventListener
    fun handleArticleUpdated(evt: ArticleUpdatedEvent) {
        solrIndexQueue.queueFullIndex(listOf(evt.id.toSearchableId()), SearchType.WIKI_ARTICLE)
    }

    @Async
    @EventListener
    fun handleChapterModified(evt: ChapterModifiedEvent) {
        solrIndexQueue.queueFullIndex(listOf(evt.id.toSearchableId()), SearchType.WIKI_CHAPTER)
    }

    /**
     * A permission change reindexes only the wiki document, because the role sets live there while
     * chapters and articles refer to the wiki through visibleByParentId.
     */
    @Async
    @EventListener
    fun handleWikiPermissionModified(evt: WikiPermissionModifiedEvent) {
        solrIndexQueue.queueFullIndex(listOf(evt.id.toSearchableId()), SearchType.WIKI_WIKI)
    }

    override fun loadFullData(
        ids: List<SearchableId>,
        context: LoaderContext,
    ): Map<SearchableId, JustSocialFullUpdateSolrDocument?> {
        // Ids of kinds other than wiki, chapter or article land in none of the three sets below
        // and come back mapped to null at the end; converting to sets also drops duplicate ids.
        val abstractIds = ids.map { it.toAbstractId() }

        val wikiIdsToIndex: Set<WikiId> = abstractIds.filterIsInstance<WikiId>().toSet()
        val chapterIds: Set<ChapterId> = abstractIds.filterIsInstance<ChapterId>().toSet()
        val articleIds: Set<ArticleId> = abstractIds.filterIsInstance<ArticleId>().toSet()

        // When no id is of a wiki kind, no lookups run and the result has no keys at all, not even
        // null entries for the given ids.
        if (wikiIdsToIndex.isEmpty() && chapterIds.isEmpty() && articleIds.isEmpty()) {
            return emptyMap()
        }

        // drafts are only loaded for articles without a published version
        val publishedArticleVersions = articleService.findLatestPublishedArticleVersions(articleIds)
        val draftArticleVersions = articleService.findDraftArticleVersions(articleIds - publishedArticleVersions.keys)

        val articlesToIndex: Map<ArticleId, Article> = articleService.readByIds(articleIds)

        val chapters = chapterService.readByIds(chapterIds)

        // The wikis of indexed articles and chapters are loaded as well as the requested wikis, so
        // their tenants and permissions are read in the same query, but only the requested wikis
        // become documents.
        val wikiIdsIncludingArticleWikis = wikiIdsToIndex + articlesToIndex.values.map { it.wikiId }.toSet() +
            chapters.values.map { it.wikiId }
        val wikis: Map<WikiId, Wiki> = wikiService.readByIds(wikiIdsIncludingArticleWikis)

        // The published version wins, then the draft. One article with neither throws and aborts
        // the whole batch. Example: article A has published v3, so it has no draft entry and is
        // not restricted; article B has only draft d1, so version and draft are both d1 and the
        // document is restricted.
        val articles = articlesToIndex
            .mapValues { (_, v) ->
                val version = publishedArticleVersions[v.id]
                    ?: draftArticleVersions[v.id]
                    ?: throw ArticleVersionNotFoundException()
                // The tenant comes from the article's wiki and is null if that wiki was not
                // loaded.
                toSolrDocument(v, version, draftArticleVersions[v.id], wikis[v.wikiId]?.tenantId)
            }

        // Every loaded wiki gets a manager role for its own tenant, converted into the search
        // TenantId's canonical id.
        val wikiTenantManagers: Map<WikiId, Role> = wikis.mapValues { (wikiId, wiki) ->
            Role.manager(TenantId(wiki.tenantId.id).toCanonicalId())
        }

        val wikiPermissions: Map<WikiId, List<DbPermission>> = permissionRepository.findAllByWikiIds(
            wikiIdsIncludingArticleWikis.map { it.id }.toSet()
        )

        // Example: a wiki with a WRITER grantee g2 and a grantee g1 of another type gives visible
        // {g1, g2, SUPERADMIN, manager} and writable {g2, SUPERADMIN, manager}. The !! holds
        // because wikiTenantManagers has the same keys as wikis.
        val wikisVisibleFor = wikis.keys.associateWith { wikiId ->
            wikiPermissions.getOrDefault(wikiId, emptyList())
                .map { GranteeId(it.granteeId).toRole() }
                .toSet() + setOf(Role.SUPERADMIN, wikiTenantManagers[wikiId]!!)
        }
        val wikisWritableFor = wikis.keys.associateWith { wikiId ->
            wikiPermissions.getOrDefault(wikiId, emptyList())
                .filter { it.type == PermissionType.WRITER || it.type == PermissionType.MANAGER }
                .map { GranteeId(it.granteeId).toRole() }
                .toSet() + setOf(Role.SUPERADMIN, wikiTenantManagers[wikiId]!!)
        }

        // Only wikis that were requested become documents; the lookups into both role maps cannot
        // miss, since both are keyed by wikis.keys.
        val wikiDocuments = wikis.values
            .filter { wikiIdsToIndex.contains(it.id) }
            .map { wiki -> toSolrDocument(wiki, wikisVisibleFor[wiki.id]!!, wikisWritableFor[wiki.id]!!) }
        val chapterDocuments = chapters.values.map { toSolrDocument(it, wikis[it.wikiId]?.tenantId) }
        // Documents are keyed by their own searchable id so they can be matched back to the
        // requested ids.
        val documents = (wikiDocuments + chapterDocuments + articles.values).associateBy { it.id }

        // Every requested id is a key; one whose entity no longer exists or was not recognised
        // maps to null.
        return ids.associateWith { documents[it] }
    }

    /**
     * Runs the inherited reindex inside one read-only transaction; the override adds nothing else.
     */
    @Transactional(readOnly = true)
    override fun handleReindexForTypes(types: Set<SearchType>, tenantId: TenantId?) {
        super.handleReindexForTypes(types, tenantId)
    }

    /**
     * Each service streams raw ids, which are wrapped in the typed id and converted to a
     * searchable id; any other type fails through error(), naming the handled types.
     */
    override fun getAllSearchableIdForType(type: SearchType, tenantId: TenantId?): Stream<SearchableId> {
        return when (type) {
            WIKI_WIKI -> wikiService.streamAllIds().map { WikiId(it).toSearchableId() }
            WIKI_CHAPTER -> chapterService.streamAllIds().map { ChapterId(it).toSearchableId() }
            WIKI_ARTICLE -> articleService.streamAllIds().map { ArticleId(it).toSearchableId() }
            else -> error("Unsupported searchType $type for ${handlerTypes()}")
        }
    }

    companion object {

        /**
         * Writer and manager grantees end up in restrictedVisibleForRoles, while all grantees are
         * in visibleForRoles; roles are stored as their string form.
         */
        private fun toSolrDocument(
            wiki: Wiki,
            visibleForRoles: Set<Role>,
            writableForRoles: Set<Role>,
        ): JustSocialFullUpdateSolrDocument {
            return JustSocialFullUpdateSolrDocument(
                id = wiki.id.toSearchableId(),
                name = wiki.title,
                app = JustApp.WIKI,
                type = WIKI_WIKI,
                modifiedDate = wiki.updatedAt,
                publicationDate = wiki.createdAt,
                tenantId = TenantId(wiki.tenantId.id),
                visibleForRoles = visibleForRoles.map { it.asString() }.toSet(),
                restrictedVisibleForRoles = writableForRoles.map { it.asString() }.toSet(),
            )
        }

        /**
         * Chapters get no role lists; visibleByParentId ties their visibility to the wiki, and
         * tenantId stays null when the wiki was not loaded.
         */
        private fun toSolrDocument(
            chapter: Chapter,
            tenantId: de.braretix.wikiservice.model.TenantId?,
        ): JustSocialFullUpdateSolrDocument {
            return JustSocialFullUpdateSolrDocument(
                id = chapter.id.toSearchableId(),
                name = chapter.title,
                app = JustApp.WIKI,
                type = WIKI_CHAPTER,
                modifiedDate = chapter.updatedAt,
                publicationDate = chapter.createdAt,
                tenantId = tenantId?.let { TenantId(it.id) },
                visibleByParentId = chapter.wikiId.toSearchableId(),
                parentId = chapter.wikiId.toSearchableId(),
            )
        }

        /**
         * Name, content and modified date come from the chosen version, while the publication date
         * is the article's own creation time.
         */
        private fun toSolrDocument(
            article: Article,
            version: ArticleVersion,
            draftVersion: ArticleVersion?,
            tenantId: de.braretix.wikiservice.model.TenantId?,
        ): JustSocialFullUpdateSolrDocument {
            // The draft map only holds articles without a published version, so the ids match only
            // when the indexed version is that draft, which restricts the document to the writers.
            val onlyVersionIsADraft = version.id == draftVersion?.id

            return JustSocialFullUpdateSolrDocument(
                id = article.id.toSearchableId(),
                name = version.title,
                app = JustApp.WIKI,
                type = WIKI_ARTICLE,
                modifiedDate = version.createdAt,
                publicationDate = article.createdAt,
                tenantId = tenantId?.let { TenantId(it.id) },
                visibleByParentId = article.wikiId.toSearchableId(),
                visibilityRestricted = onlyVersionIsADraft,
                content = version.textContent,
                parentId = article.wikiId.toSearchableId(),
            )
        }
    }
}
