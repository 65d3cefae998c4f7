/*
 * Wraps blocking calls to an internal search service over HTTP: reading its version, running a
 * search, and indexing or deleting Solr documents. One WebClient, built at construction,
 * serialises bodies with SharedSearchObjectMapper and limits how much of a response may be
 * buffered. Each method builds a request on it, blocks the calling thread until the reply arrives,
 * and logs any error. Failures reach callers differently: getVersion returns an empty string,
 * while the other methods let block rethrow the error.
 */
package de.braretix.search.shared

import de.braretix.search.shared.kafka.SharedSearchObjectMapper
import de.braretix.search.shared.model.JustSocialSolrDocument
import de.braretix.search.shared.model.SearchParam
import de.braretix.search.shared.model.SearchResponse
import de.braretix.search.shared.model.SearchableId
import org.slf4j.LoggerFactory
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.http.codec.json.Jackson2JsonDecoder
import org.springframework.http.codec.json.Jackson2JsonEncoder
import org.springframework.web.reactive.function.client.WebClient
import org.springframework.web.reactive.function.client.bodyToMono

class SearchServiceInternalConnector(
    searchInternalBaseUrl: String,
    webClientBuilder: WebClient.Builder,
    requestMaxInMemorySize: Int,
) {
    private val webClient = webClientBuilder
        .baseUrl(searchInternalBaseUrl)
        .codecs {
            it.defaultCodecs().jackson2JsonEncoder(
                Jackson2JsonEncoder(
                    SharedSearchObjectMapper,
                    MediaType.APPLICATION_JSON
                )
            )
            it.defaultCodecs().jackson2JsonDecoder(
                Jackson2JsonDecoder(
                    SharedSearchObjectMapper,
                    MediaType.APPLICATION_JSON
                )
            )
            // A response body larger than this many bytes fails decoding with an error, which then
            // follows the calling method's error path.
            it.defaultCodecs().maxInMemorySize(requestMaxInMemorySize)
        }
        .defaultHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE)
        .build()

    /**
     * Overrides the default JSON Accept header with plain text. Both a failed request and an empty
     * body give "", so callers cannot tell them apart.
     */
    fun getVersion(): String = webClient.get()
        .uri("/version")
        .header(HttpHeaders.ACCEPT, MediaType.TEXT_PLAIN_VALUE)
        .retrieve()
        .bodyToMono<String>()
        .doOnError {
            LOG.error("Error while retrieving version", it)
        }
        .onErrorReturn("")
        .block()
        ?: ""

    /**
     * An empty body makes block return null, which becomes IllegalStateException; HTTP and
     * decoding errors are logged, then rethrown by block.
     */
    fun search(searchParam: SearchParam): SearchResponse =
        webClient.post()
            .uri("/search")
            .header(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON_VALUE)
            .bodyValue(searchParam)
            .retrieve()
            .bodyToMono<SearchResponse>()
            .doOnError {
                LOG.error("Error while searching", it)
            }
            .block()
            ?: throw IllegalStateException("No response received during searching.")

    /**
     * The text reply is discarded; the call only waits for the server to answer or fail.
     */
    fun deleteSolrDocuments(ids: List<SearchableId>) {
        webClient.post()
            .uri("/deleteSolrDocuments")
            .bodyValue(ids)
            .header(HttpHeaders.ACCEPT, MediaType.TEXT_PLAIN_VALUE)
            .retrieve()
            .bodyToMono<String>()
            .doOnError {
                LOG.error("Error while deleting solr documents", it)
            }
            .block()
    }

    fun indexSolrDocuments(solrDocuments: List<JustSocialSolrDocument>) {
        webClient.post()
            .uri("/indexSolrDocuments")
            .bodyValue(solrDocuments)
            .header(HttpHeaders.ACCEPT, MediaType.TEXT_PLAIN_VALUE)
            .header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE)
            .retrieve()
            .bodyToMono<String>()
            .doOnError {
                LOG.error("Error while indexing solr documents", it)
            }
            .block()
    }

    companion object {

        private val LOG = LoggerFactory.getLogger(SearchServiceInternalConnector::class.java)
    }
}
