/*
 * Wires the Solr index pipeline: it builds a SolrIndexHandler from the data loader and the
 * internal search connector, and builds a KafkaSolrIndexListener that is handed that handler, but
 * only when a SolrIndexDataLoader bean exists.
 */
package de.braretix.search.shared.config

import de.braretix.search.shared.KafkaSolrIndexListener
import de.braretix.search.shared.SearchServiceInternalConnector
import de.braretix.search.shared.SolrIndexDataLoader
import de.braretix.search.shared.SolrIndexHandler
import de.braretix.search.shared.SolrIndexQueue

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean
import org.springframework.context.annotation.Bean

/**
 * Configures the `SolrIndexHandler` and `KafkaSolrIndexListener` beans
 */
internal class SolrIndexHandlerConfiguration {

    /**
     * Declaring the SolrIndexQueue parameter makes Spring require and create that bean before the
     * handler, even though the handler constructor receives only the loader and the connector.
     */
    @Bean
    fun solrIndexHandler(solrIndexDataLoader: SolrIndexDataLoader,
                         searchServiceInternalConnector: SearchServiceInternalConnector,
                         searchIndexQueue: SolrIndexQueue,
    ) = SolrIndexHandler(solrIndexDataLoader, searchServiceInternalConnector)

    /**
     * @return a kafka index update listener instance
     */
    @Bean
    @ConditionalOnBean(SolrIndexDataLoader::class)
    fun solrIndexListener(solrIndexHandler: SolrIndexHandler) = KafkaSolrIndexListener(solrIndexHandler,)
}
