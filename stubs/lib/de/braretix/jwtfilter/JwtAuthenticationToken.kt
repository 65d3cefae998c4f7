// Stand-in for the maker's JWT filter library (de.braretix.jwtfilter), which no registry serves.
package de.braretix.jwtfilter

import org.springframework.security.authentication.AbstractAuthenticationToken

/**
 * An authenticated request: the principal is the JWT subject (`PROFILE,<id>`), [customJwtClaims] the token's
 * non-registered claims (e.g. `tenantId` = `TENANT,<uuid>`).
 */
class JwtAuthenticationToken(
    private val subject: String,
    val customJwtClaims: Map<String, Any>,
) : AbstractAuthenticationToken(emptyList()) {

    init {
        isAuthenticated = true
    }

    override fun getPrincipal(): String = subject

    override fun getCredentials(): Any? = null
}
