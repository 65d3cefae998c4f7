/*
 * Adds a tenantId property to servlet requests, read from the TENANT_HEADER header; it is null
 * when the header is missing, empty or rejected by TenantId.
 */
package de.braretix.wikiservice.graphql.util

import de.braretix.wikiservice.model.TenantId

import jakarta.servlet.http.HttpServletRequest

import org.slf4j.Logger
import org.slf4j.LoggerFactory

const val TENANT_HEADER: String = "just-tenant-id"

private val LOG: Logger = LoggerFactory.getLogger("RequestUtil")

val HttpServletRequest.tenantId: TenantId?
    get() {
        val tenantHeader = getHeader(TENANT_HEADER)

        if (tenantHeader.isNullOrEmpty()) {
            return null
        }

        return try {
            TenantId(tenantHeader)
        } catch (e: IllegalArgumentException) {
            LOG.error("Failed to parse tenant id $tenantHeader", e)
            null
        }
    }
