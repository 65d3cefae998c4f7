/*
 * Defines the RestClient that DriveAPI receives under the name "driveRestClient". It sends JSON by
 * default and points at the drive service's internal base URL.
 */
package de.braretix.wikiservice.drive.config

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.MediaType
import org.springframework.http.client.ClientHttpRequestInitializer
import org.springframework.web.client.RestClient

@Configuration
class DriveConfig {

    @Bean("driveRestClient")
    fun driveRestClient(
        @Value("\${just.drive.api.internal:http://localhost:8080/drive/internal}") driveInternalUrl: String,
        @Qualifier("commonRequestInitializer") commonRequestInitializer: ClientHttpRequestInitializer,
        builder: RestClient.Builder
    ): RestClient {
        // The base URL falls back to the localhost default when the property is unset. Relative
        // paths such as "/tmp/move" resolve against it, and the shared initializer runs on every
        // request this client sends.
        return builder
            .requestInitializer(commonRequestInitializer)
            .baseUrl(driveInternalUrl)
            .defaultHeader("Content-Type", MediaType.APPLICATION_JSON_VALUE)
            .build()
    }


}
