// Stand-in for the maker's JWT filter library (de.braretix.jwtfilter), which no registry serves.
package de.braretix.jwtfilter

import com.nimbusds.jwt.JWTClaimsSet
import de.braretix.jwtfilter.verifier.JwtVerifier
import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.slf4j.LoggerFactory
import org.springframework.http.HttpHeaders
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.web.util.matcher.RequestMatcher
import org.springframework.web.filter.OncePerRequestFilter

/**
 * Authenticates requests carrying `Authorization: Bearer <jwt>`: a valid token puts a [JwtAuthenticationToken] into the
 * security context; a missing, invalid or expired one ends the request with 401. Requests matching the ignore matcher
 * pass untouched.
 */
class JwtAuthenticationProcessingFilter(private val verifier: JwtVerifier) : OncePerRequestFilter() {
    private var ignoreMatcher: RequestMatcher? = null

    fun applyIgnoreFilterMatcher(matcher: RequestMatcher) {
        ignoreMatcher = matcher
    }

    override fun shouldNotFilter(request: HttpServletRequest): Boolean = ignoreMatcher?.matches(request) == true

    // Error dispatches (e.g. to /error) are authenticated again too, so they are not judged as anonymous.
    override fun shouldNotFilterErrorDispatch(): Boolean = false

    // Async dispatches (e.g. when a server-sent event stream completes) are authenticated again too.
    override fun shouldNotFilterAsyncDispatch(): Boolean = false

    override fun doFilterInternal(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
        val header = request.getHeader(HttpHeaders.AUTHORIZATION)
        val authentication = try {
            require(header != null && header.startsWith(BEARER, ignoreCase = true)) { "No bearer token" }
            val claims = verifier.verify(header.substring(BEARER.length).trim())
            JwtAuthenticationToken(
                checkNotNull(claims.subject) { "JWT has no subject" },
                claims.claims.filter { (name, value) -> name !in JWTClaimsSet.getRegisteredNames() && value != null }
                    .mapValues { it.value!! },
            )
        } catch (e: Exception) {
            LOG.debug("Rejected JWT: {}", e.message)
            response.status = HttpServletResponse.SC_UNAUTHORIZED
            return
        }
        val context = SecurityContextHolder.createEmptyContext()
        context.authentication = authentication
        SecurityContextHolder.setContext(context)
        chain.doFilter(request, response)
    }

    private companion object {
        const val BEARER = "Bearer "
        val LOG = LoggerFactory.getLogger(JwtAuthenticationProcessingFilter::class.java)
    }
}
