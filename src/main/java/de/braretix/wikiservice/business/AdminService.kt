/*
 * Fetches a tenant's origin URL as plain text from the internal admin API, through one RestClient
 * built once from the injected builder and the configured base URL.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.model.TenantId
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.web.client.RestClient

@Service
class AdminService(restClientBuilder: RestClient.Builder, @param:Value("\${just.admin.api.internal}") adminBaseUrl: String) {
    private val restClient = restClientBuilder.baseUrl(adminBaseUrl).build()

    /**
     * Throws instead of returning null when the response has no body.
     */
    fun getTenantBaseURL(tenantId: TenantId): String = restClient.get()
        .uri("/tenants/{tenantId}/origin", tenantId)
        .retrieve()
        .requiredBody(String::class.java)
}
