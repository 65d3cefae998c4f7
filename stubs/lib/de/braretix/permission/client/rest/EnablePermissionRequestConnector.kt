// Stand-in for the maker's permission client library (de.braretix.permission.client), which no registry serves.
package de.braretix.permission.client.rest

import de.braretix.permission.client.PermissionOffsetChecker
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Import
import org.springframework.web.client.RestClient

/** Registers [PermissionRequestConnector] and [PermissionOffsetChecker] for the service at `just.permission.service.baseUrl`. */
@Target(AnnotationTarget.CLASS)
@Import(PermissionRequestConnectorConfiguration::class)
annotation class EnablePermissionRequestConnector

@Configuration(proxyBeanMethods = false)
class PermissionRequestConnectorConfiguration(@Value("\${just.permission.service.baseUrl}") baseUrl: String) {
    private val restClient = RestClient.builder().baseUrl(baseUrl).build()

    @Bean
    fun permissionRequestConnector() = PermissionRequestConnector(restClient)

    @Bean
    fun permissionOffsetChecker() = PermissionOffsetChecker(restClient)
}
