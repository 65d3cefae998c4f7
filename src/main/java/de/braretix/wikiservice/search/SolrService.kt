/*
 * Keeps the search index in step with the wiki data by turning wikis, chapters and articles into
 * search documents tagged with type, app id, parent wiki and the roles allowed to see them. The
 * index method is the main path: it sorts ids by kind, loads the matching entities, deletes the
 * documents whose entity no longer exists, builds documents for the rest and writes them in one
 * batch. Writes and deletes fall back to one call per document when a batch fails for a reason
 * other than an IOException. The reindex methods only clear documents by query and pass every id
 * to the update producer. Two atomic counters shared by all write paths feed monitoring gauges.
 */
package de.braretix.wikiservice.search

import com.google.common.annotations.VisibleForTesting
import de.braretix.permission.client.model.Role
import de.braretix.permission.client.rest.PermissionRequestConnector
import de.braretix.wikiservice.application.model.ArticleDto
import de.braretix.wikiservice.application.model.ChapterDto
import de.braretix.wikiservice.application.model.WikiDto
import de.braretix.wikiservice.business.ArticleService
import de.braretix.wikiservice.business.ChapterService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.business.exceptions.ArticleVersionNotFoundException
import de.braretix.wikiservice.model.AbstractId
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.search.update.UpdateSearchIndexProducer
import io.micrometer.core.instrument.Gauge
import io.micrometer.core.instrument.MeterRegistry
import java.io.IOException
import java.time.Clock
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.SolrServerException
import org.apache.solr.common.SolrInputDocument
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class SolrService @Autowired constructor(
    private val solrClient: SolrClient,
    private val wikiService: WikiService,
    private val chapterService: ChapterService,
    private val articleService: ArticleService,
    private val permissionRequestConnector: PermissionRequestConnector,
    private val updateSearchIndexProducer: UpdateSearchIndexProducer,
    meterRegistry: MeterRegistry,
    @Value("\${just.search.useSoftCommit:true}")
    private val useSoftCommit: Boolean,
    @Value("\${just.search.commitWithinInMs:1000}")
    private val commitWithinInMs: Int,
    private val clock: Clock,
    @Value("\${service.maxArticleEditingTokenDurationSec:28800}")
    private val maxEditingTokenDuration: Long
) {
    private val logger = LoggerFactory.getLogger(SolrService::class.java)

    /**
     * Type values stored in each document's "type" field; the reindex methods delete by these same
     * values, so changing one leaves old documents behind.
     */
    private val wikiType = "WIKI_WIKI"
    private val chapterType = "WIKI_CHAPTER"
    private val articleType = "WIKI_ARTICLE"

    /**
     * Counts documents added or deleted without error; deletions are counted here as well as
     * additions.
     */
    @VisibleForTesting
    internal val successfulIndexedDocumentCount = AtomicLong(0L)
    /**
     * Counts single documents that failed even after the batch was split up.
     */
    @VisibleForTesting
    internal val failedIndexedDocumentCount = AtomicLong(0L)

    /**
     * The gauges read the counters lazily on each scrape, so they show live values without further
     * registration.
     */
    init {
        Gauge.builder("wiki.search.index.successfulIndexedDocuments") { successfulIndexedDocumentCount.get() }
            .description("Count of successfully indexed documents")
            .baseUnit("Document")
            .register(meterRegistry)
        Gauge.builder("wiki.search.index.failedIndexedDocuments") { failedIndexedDocumentCount.get() }
            .description("Count of failed indexed documents")
            .baseUnit("Document")
            .register(meterRegistry)
    }

    /**
     * Deletes every document with just_app_id WIKI first, so documents of types other than the
     * three below are cleared too, then queues the three kinds in wiki, chapter, article order.
     */
    fun reindexAll() {
        // delete all documents from this app
        solrClient.deleteByQuery("just_app_id:WIKI")
        reindexWikis()
        reindexChapters()
        reindexArticles()
    }

    /**
     * No documents are written here; the ids are handed to the update producer after the old wiki
     * documents are removed.
     */
    fun reindexWikis() {
        solrClient.deleteByQuery("type:$wikiType")
        updateSearchIndexProducer.reindex(wikiService.readAllIds())
    }

    fun reindexChapters() {
        solrClient.deleteByQuery("type:$chapterType")
        updateSearchIndexProducer.reindex(chapterService.readAllIds())
    }

    fun reindexArticles() {
        solrClient.deleteByQuery("type:$articleType")
        updateSearchIndexProducer.reindex(articleService.readAllIds())
    }

    /**
     * Wikis are the only kind with a description field, and they have no parent_ids.
     */
    private fun createWikiSolrDocument(
        wiki: WikiDto,
        visibleForRoles: Set<Role>
    ): SolrInputDocument {
        val document = SolrInputDocument()
        document.setField("id", wiki.id.toString())
        document.setField("name", wiki.title)
        document.setField("name_sort", wiki.title)
        document.setField("description", wiki.description)
        document.setField("type", wikiType)
        // Converts the timestamp to epoch milliseconds and then to a Date, which the Solr client
        // can send as a date value.
        document.setField("modify_date", Date(wiki.updatedAt.toInstant().toEpochMilli()))
        document.setField("publication_date", Date(wiki.createdAt.toInstant().toEpochMilli()))
        document.setField("just_app_id", "WIKI")
        // Roles are stored by their toString form, so searches must filter on that same string.
        document.setField("visible_for_roles", visibleForRoles.map(Role::toString))
        return document
    }

    private fun createChapterSolrDocument(
        chapter: ChapterDto,
        visibleForRoles: Set<Role>
    ): SolrInputDocument {
        val document = SolrInputDocument()
        document.setField("id", chapter.id.toString())
        document.setField("name", chapter.title)
        document.setField("name_sort", chapter.title)
        document.setField("type", chapterType)
        document.setField("modify_date", Date(chapter.updatedAt.toInstant().toEpochMilli()))
        document.setField("publication_date", Date(chapter.createdAt.toInstant().toEpochMilli()))
        document.setField("just_app_id", "WIKI")
        document.setField("visible_for_roles", visibleForRoles.map(Role::toString))
        // The parent is the owning wiki, so chapters can be found or filtered by wiki id.
        document.setField("parent_ids", listOf(chapter.wikiId.toString()))
        return document
    }

    private fun createArticleSolrDocument(
        article: ArticleDto,
        visibleForRoles: Set<Role>
    ): SolrInputDocument {
        val document = SolrInputDocument()
        document.setField("id", article.id.toString())
        document.setField("name", article.title)
        document.setField("name_sort", article.title)
        document.setField("content", article.textContent)
        document.setField("type", articleType)
        document.setField("modify_date", Date(article.updatedAt.toInstant().toEpochMilli()))
        document.setField("publication_date", Date(article.createdAt.toInstant().toEpochMilli()))
        document.setField("just_app_id", "WIKI")
        document.setField("visible_for_roles", visibleForRoles.map(Role::toString))
        // Articles also point only at their wiki, not at their chapter.
        document.setField("parent_ids", listOf(article.wikiId.toString()))
        return document
    }

    /**
     * Writes a whole batch at once; with soft commit it asks Solr to commit within
     * commitWithinInMs, otherwise it leaves the commit to the caller.
     */
    private fun addSolrDocuments(inputDocuments: List<SolrInputDocument>) {

        if (inputDocuments.isEmpty()) return

        try {
            if (useSoftCommit) {
                solrClient.add(inputDocuments, commitWithinInMs)
            } else {
                solrClient.add(inputDocuments)
            }
            successfulIndexedDocumentCount.addAndGet(inputDocuments.size.toLong())
        } catch (e: SolrServerException) {
            // An IOException cause means the server could not be reached, so retrying each
            // document would fail too; it is rethrown instead.
            if (e.cause is IOException) {
                throw e
            }
            logger.warn("Batch adding of ${inputDocuments.size} documents failed. Try to add documents singly.", e)
            addSolrDocumentsSingly(inputDocuments)
        }
    }

    /**
     * Used only after a batch failed; one bad document is logged and counted as failed while the
     * others still get indexed.
     */
    private fun addSolrDocumentsSingly(solrDocuments: List<SolrInputDocument>) {
        solrDocuments.forEach {
            try {
                if (useSoftCommit) {
                    solrClient.add(it, commitWithinInMs)
                } else {
                    solrClient.add(it)
                }
                successfulIndexedDocumentCount.incrementAndGet()
            } catch (e: SolrServerException) {
                if (e.cause is IOException) {
                    throw e
                }
                // The id is read back from the document, so it may be null if the field was never
                // set.
                val id = it.get("id")?.value
                logger.error("Failed to index solr document for $id", e)
                failedIndexedDocumentCount.incrementAndGet()
            }
        }
    }

    /**
     * Mirrors addSolrDocuments for deletion by id, with the same batch-then-singly fallback and
     * IOException rule.
     */
    private fun deleteSolrDocuments(ids: List<String>) {
        if (ids.isEmpty()) return

        try {
            if (useSoftCommit) {
                solrClient.deleteById(ids, commitWithinInMs)
            } else {
                solrClient.deleteById(ids)
            }
            successfulIndexedDocumentCount.addAndGet(ids.size.toLong())
        } catch (e: SolrServerException) {
            if (e.cause is IOException) {
                throw e
            }
            logger.warn("Batch deletion of ${ids.size} documents failed. Try to delete documents singly.", e)
            deleteSolrDocumentsSingly(ids)
        }
    }

    private fun deleteSolrDocumentsSingly(ids: List<String>) {
        ids.forEach {
            try {
                if (useSoftCommit) {
                    solrClient.deleteById(it, commitWithinInMs)
                } else {
                    solrClient.deleteById(it)
                }
                successfulIndexedDocumentCount.incrementAndGet()
            } catch (e: SolrServerException) {
                if (e.cause is IOException) {
                    throw e
                }
                logger.error("Failed to delete solr document $it", e)
                failedIndexedDocumentCount.incrementAndGet()
            }
        }
    }

    /**
     * Ids of other AbstractId kinds are dropped by the filters below and never indexed.
     */
    fun index(ids: List<AbstractId>) {
        val wikiIds = ids.filterIsInstance<WikiId>().toSet()
        val chapterIds = ids.filterIsInstance<ChapterId>().toSet()
        val articleIds = ids.filterIsInstance<ArticleId>().toSet()

        // Returns early so an empty or unrelated list sends nothing to Solr and issues no commit.
        if (wikiIds.isEmpty() && chapterIds.isEmpty() && articleIds.isEmpty()) {
            return
        }

        // Each article that is found must have a latest published version; if one is missing,
        // ArticleVersionNotFoundException stops the whole call before anything is written.
        val articleVersions = articleService.findLatestPublishedArticleVersions(articleIds)
        val articles = articleService.readByIds(articleIds).mapValues {
            val lastVersion =
                articleVersions[it.value.id] ?: throw ArticleVersionNotFoundException()
            ArticleDto.toDto(it.value, lastVersion, null, clock, maxEditingTokenDuration)
        }

        val chapters = chapterService.readByIds(chapterIds)

        // Parent wikis of the articles and chapters are loaded too, so their documents are
        // rewritten and their visibility is known. Example: ids [WikiId w1, ArticleId a1] where a1
        // belongs to w2 gives allWikiIds {w1, w2}.
        val allWikiIds = wikiIds + articles.values.map { it.wikiId } +
            chapters.values.map { it.wikiId }
        val wikis = wikiService.readByIds(allWikiIds).mapValues {
            WikiDto.toDto(it.value)
        }

        // Visibility is asked for only for wikis that exist, keyed by wiki id; chapters and
        // articles reuse their wiki's roles.
        val permissions = permissionRequestConnector.visibility(wikis.values.map { it.id.toString() })
        // Ids that were requested but not found are taken as removed. In the example above, if w1
        // no longer exists, only "w1" is deleted while w2 and a1 are indexed.
        val idsToDelete = (
            (wikiIds - wikis.keys) +
                (chapterIds - chapters.keys) +
                (articleIds - articles.keys)
            ).map(AbstractId::toString)

        // Deletes run before the adds; both are counted in the success counter.
        deleteSolrDocuments(idsToDelete)

        val wikiDocuments = wikis.values.map { createWikiSolrDocument(it, permissions[it.id.toString()]) }
        val chapterDocuments = chapters.values.map { createChapterSolrDocument(it, permissions[it.wikiId.toString()]) }
        val articleDocuments =
            articles.values.map { createArticleSolrDocument(it, permissions[it.wikiId.toString()]) }

        // All kinds go in one batch, so a single bad document makes the batch fall back to
        // per-document adds.
        val documents = wikiDocuments + chapterDocuments + articleDocuments
        addSolrDocuments(documents)

        // Without soft commit nothing becomes searchable until this explicit commit, which runs
        // after both deletes and adds.
        if (!useSoftCommit) {
            solrClient.commit()
        }
    }
}
