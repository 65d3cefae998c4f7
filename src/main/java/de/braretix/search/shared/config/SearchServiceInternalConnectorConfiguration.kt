package de.braretix.search.shared.config

import de.braretix.search.shared.SearchServiceInternalConnector

import io.micrometer.observation.annotation.Observed

import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.web.reactive.function.client.WebClient

/**
 * Configures a `SearchServiceInternalConnector` bean
 */
internal class SearchServiceInternalConnectorConfiguration {

    /**
     * @return a `SearchServiceInternalConnector` instance
     */
    @Bean
    @Observed
    fun searchServiceInternalConnector(@Value("\${just.search.service.baseUrl}") searchBaseUrl: String,
                                       @Value("\${just.search.service.requestMaxInMemorySize:5242880}") requestMaxInMemorySize: Int,
                                       webClientBuilder: WebClient.Builder)
        : SearchServiceInternalConnector = SearchServiceInternalConnector("$searchBaseUrl/internal", webClientBuilder, requestMaxInMemorySize)
}
