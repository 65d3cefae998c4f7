package de.braretix.search.shared

import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.JustSocialContentAtomicUpdateSolrDocument
import de.braretix.search.shared.model.JustSocialMetadataAtomicUpdateSolrDocument
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.stream.Stream
import java.util.stream.StreamSupport

/**
 * Base loader for one app: reindexes its own search types in chunks and derives metadata and
 * content documents from the full data.
 */
abstract class DefaultSolrIndexDataLoader(
    private val handledApp: JustApp,
    private val justVersion: String,
    protected val searchIndexQueue: SolrIndexQueue,
) : SolrIndexDataLoader {
    companion object {
        /**
         * Default size of partitions when we fully reindex all items from all apps.
         */
        private const val HANDLER_PARTITION_SIZE = 1_000

        /**
         * Logs under the SolrIndexHandler category, not this class, so messages appear under that
         * logger name.
         */
        private val LOG: Logger = LoggerFactory.getLogger(SolrIndexHandler::class.java)


        /**
         * Split a [Stream] into a stream of smaller chunks of size [size].
         *
         * The last chunk will contain the rest of the stream. So the last chunk will be smaller
         * than [size] (if it's not completely divisible).
         */
        private fun <T> Stream<T>.chunked(size: Int): Stream<List<T>> =
            iterator().let { iterator ->
                val listIterator = object : MutableIterator<List<T>> {
                    override fun hasNext(): Boolean = iterator.hasNext()
                    // Each chunk holds up to size ids; e.g. 2,500 ids with size 1,000 give chunks
                    // of 1,000, 1,000 and 500. An empty stream gives no chunks.
                    override fun next(): List<T> = buildList(size) {
                        repeat(size) {
                            // Stops filling early when the source runs out, so the last chunk is
                            // only as large as what remains.
                            if (!iterator.hasNext()) return@buildList
                            add(iterator.next())
                        }
                    }
                    override fun remove() = iterator.remove()
                }
                // Sequential, lazy stream: ids are pulled from the source only as chunks are
                // consumed, so the full id set is never held at once.
                StreamSupport.stream(Iterable { listIterator }.spliterator(), false)
            }
    }

    override val version: String
        get() = justVersion

    override fun handledApp(): JustApp = handledApp

    /**
     * Computed once at construction from the handled app; later calls return this same list.
     */
    private val handlerTypes: List<SearchType> = SearchType.getByAppName(handledApp)

    override fun handlerTypes(): List<SearchType> = handlerTypes

    override fun handleReindexForTypes(types: Set<SearchType>, tenantId: TenantId?) {
        types.forEach { type ->
            if (type !in handlerTypes) return@forEach
            // A failure in one type is logged and skipped so the remaining types still reindex.
            // Chunks queued before the failure stay queued.
            try {
                // A null tenantId is passed through unchanged to the subclass.
                getAllSearchableIdForType(type, tenantId)
                    .chunked(HANDLER_PARTITION_SIZE)
                    .forEach { searchableIds ->
                        searchIndexQueue.queueFullIndex(searchableIds, type)
                    }
            } catch (e: RuntimeException) {
                LOG.error(
                    "Failed to load searchableIds for type = $type and tenantId = $tenantId. Skip indexing this type.",
                    e
                )
            }
        }
    }

    protected abstract fun getAllSearchableIdForType(
        type: SearchType,
        tenantId: TenantId?,
    ): Stream<SearchableId>

    /**
     * Loads all metadata of the items represented by [ids].
     *
     * @param ids The ids of the entities for which we want to handle the Index instruction.
     * @param context The [LoaderContext] which allows to tell this handler that all solr requests have been handled.
     *
     * @return The search index metadata for the searchables with [ids]. In case the search index entity cannot be created,
     *         e.g. as the entity no longer exists, we return null.
     */
    override fun loadMetaData(
        ids: List<SearchableId>,
        context: LoaderContext,
    ): Map<SearchableId, JustSocialMetadataAtomicUpdateSolrDocument?>? =
        loadFullData(
            ids = ids,
            context = context
        )?.mapValues {
            // A null entry stays null, so callers still see which ids could not be built.
            it.value?.toMetadataAtomicUpdateSolrDocument()
        }

    /**
     * Loads all content data of the items represented by [ids].
     *
     * @param ids The ids of the entities for which we want to handle the Index instruction.
     * @param context The [LoaderContext] which allows to tell this handler that all solr requests have been handled.
     *
     * @return The search index content for the searchables with [ids]. In case the search index entity cannot be created,
     *         e.g. as the entity no longer exists, we return null.
     */
    override fun loadContentData(
        ids: List<SearchableId>,
        context: LoaderContext,
    ): Map<SearchableId, JustSocialContentAtomicUpdateSolrDocument?>? =
        loadFullData(
            ids = ids,
            context = context
        )?.mapValues {
            // Same null handling as metadata: missing entities keep a null value under their id.
            it.value?.toContentAtomicUpdateSolrDocument()
        }
}
