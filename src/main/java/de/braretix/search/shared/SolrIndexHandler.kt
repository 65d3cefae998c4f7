/*
 * Filters the incoming instructions down to those naming at least one of the loader's search
 * types, checks that the search service version matches, then processes them. Each REINDEX
 * instruction goes to the loader. All other instructions are grouped by kind, and their ids are
 * merged, deduplicated and split into chunks. Each chunk gets a fresh HandlerLoaderContext, which
 * collects callbacks during loading and runs them only after that chunk's index and delete calls.
 */
package de.braretix.search.shared

import de.braretix.search.shared.model.JustSocialSolrDocument
import de.braretix.search.shared.model.JustVersionNotMatchException
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.SolrIndexInstruction
import de.braretix.search.shared.model.SolrIndexType
import org.slf4j.LoggerFactory

/**
 * Carries out the index instructions of the loader's search types: REINDEX is handed to the loader,
 * the other kinds load the documents, send them to the search service and delete the ids whose
 * item no longer exists.
 */
class SolrIndexHandler(
    private val solrIndexDataLoader: SolrIndexDataLoader,
    private val connector: SearchServiceInternalConnector,
) {
    fun handleIndexInstruction(instructions: List<SolrIndexInstruction>) {
        val handlerTypes = solrIndexDataLoader.handlerTypes()
        // An instruction is kept if any of its types is handled here. It may still carry other
        // types: REINDEX strips them below, but the id path uses all of the instruction's ids.
        val handled = instructions.filter { instruction -> instruction.types.any { it in handlerTypes } }
        if (handled.isEmpty()) return
        // "" means the search service's version is unknown; sending then fails on its own if it is down.
        val searchVersion = connector.getVersion().trim()
        // Only a non-empty, mismatching version throws, and it does so before anything is
        // processed, so none of the batch is handled.
        if (searchVersion.isNotEmpty() && searchVersion != solrIndexDataLoader.version) {
            throw JustVersionNotMatchException(
                "Search service version $searchVersion does not match ${solrIndexDataLoader.version}"
            )
        }
        // Every REINDEX runs before any id-based indexing starts.
        handled.filter { it.indexType == SolrIndexType.REINDEX }.forEach { instruction ->
            val types = instruction.types.filterTo(mutableSetOf()) { it in handlerTypes }
            solrIndexDataLoader.handleReindexForTypes(types, instruction.tenantId)
        }
        // For example, two METADATA instructions with ids [a, b] and [b, c] load a, b and c once,
        // and 2500 distinct ids give chunks of 1000, 1000 and 500.
        handled.filter { it.indexType != SolrIndexType.REINDEX }.groupBy { it.indexType }.forEach { (indexType, group) ->
            group.flatMap { it.ids }.distinct().chunked(CHUNK_SIZE).forEach { ids ->
                val context = HandlerLoaderContext()
                // FULL and any other kind besides METADATA and CONTENT use loadFullData; a null
                // map counts as nothing to do.
                val documents: Map<SearchableId, JustSocialSolrDocument?> = when (indexType) {
                    SolrIndexType.METADATA -> solrIndexDataLoader.loadMetaData(ids, context)
                    SolrIndexType.CONTENT -> solrIndexDataLoader.loadContentData(ids, context)
                    else -> solrIndexDataLoader.loadFullData(ids, context)
                }.orEmpty()
                val toIndex = documents.values.filterNotNull()
                // A null value marks an id whose item is gone, so that id is removed from the
                // index.
                val toDelete = documents.filterValues { it == null }.keys.toList()
                LOG.debug("{}: indexing {} and deleting {} documents", indexType, toIndex.size, toDelete.size)
                if (toIndex.isNotEmpty()) connector.indexSolrDocuments(toIndex)
                if (toDelete.isNotEmpty()) connector.deleteSolrDocuments(toDelete)
                // The callbacks run only after both calls return; if either call throws, they do
                // not run.
                context.handlers.forEach { it.handle() }
            }
        }
    }

    /**
     * Collects the loader's after-send callbacks for one chunk, in the order they were registered.
     */
    private class HandlerLoaderContext : LoaderContext {
        val handlers = mutableListOf<LoaderContext.Companion.Handler>()

        override fun doAfterSendToSearchService(handler: LoaderContext.Companion.Handler) {
            handlers += handler
        }
    }

    companion object {
        private const val CHUNK_SIZE = 1_000
        private val LOG = LoggerFactory.getLogger(SolrIndexHandler::class.java)
    }
}
