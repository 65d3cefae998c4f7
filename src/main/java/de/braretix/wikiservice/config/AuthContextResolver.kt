/*
 * Supplies an AuthContext argument to any handler method that declares one, building it from the
 * JWT authentication that Spring Security stored for the current request. The profile ID comes
 * from the token principal and the tenant ID from its custom "tenantId" claim. The resolver's own
 * AuthorizationService and WikiService are handed to each new AuthContext. Every failure path ends
 * in UnauthorizedException, which ExceptionHandlerConfiguration turns into a 401; the details go
 * to the log, not the client.
 */
package de.braretix.wikiservice.config

import de.braretix.jwtfilter.JwtAuthenticationToken
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.exception.UnauthorizedException
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.core.MethodParameter
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.web.bind.support.WebDataBinderFactory
import org.springframework.web.context.request.NativeWebRequest
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.method.support.ModelAndViewContainer

internal class AuthContextResolver(
    private val authService: AuthorizationService,
    private val wikiService: WikiService,
) : HandlerMethodArgumentResolver {

    /**
     * Compares classes exactly, so a parameter typed as a subclass or supertype of AuthContext is
     * not resolved here.
     */
    override fun supportsParameter(parameter: MethodParameter): Boolean = AuthContext::class.java == parameter.parameterType

    override fun resolveArgument(
        parameter: MethodParameter,
        mavContainer: ModelAndViewContainer?,
        webRequest: NativeWebRequest,
        binderFactory: WebDataBinderFactory?,
    ): AuthContext {
        // A null authentication means nothing was authenticated for this request.
        val authentication = SecurityContextHolder.getContext().authentication
            ?: throw UnauthorizedException("You must be logged in to perform this request")

        if (authentication is JwtAuthenticationToken) {
            // Named arguments are evaluated in order, so a bad principal is reported before a
            // missing or bad tenant claim.
            return AuthContext(
                user = authentication.profileId(),
                tenantId = authentication.tenantId(),
                authService = authService,
                wikiService = wikiService
            )
        }

        // Any other Authentication type is rejected, and only its class name is logged, not its
        // contents.
        LOG.warn("We received an unknown type of authentication: ${authentication.javaClass.name}")
        throw UnauthorizedException("An error occurred authorizing your request.")
    }

    private fun JwtAuthenticationToken.profileId(): ProfileId {
        val principal: String = this.principal

        // Only IllegalStateException from the ProfileId constructor is mapped to 401; any other
        // exception reaches the catch-all handler and becomes a 500.
        return try {
            ProfileId(principal)

        } catch (ex: IllegalStateException) {
            LOG.warn("We received an unparsable profile ID: '$principal'")
            throw UnauthorizedException("An error occurred authorizing your request.")
        }
    }

    private fun JwtAuthenticationToken.tenantId(): TenantId {
        // Fails both when the claim is missing and when its value is null.
        val tenantId = customJwtClaims["tenantId"]
            ?: throw UnauthorizedException("You must be logged in a valid tenant")

        return try {
            // The claim is typed Any and converted with toString, so a numeric claim such as 42 is
            // parsed as "42".
            TenantId(tenantId.toString())

        } catch (ex: IllegalArgumentException) {
            LOG.warn("We received an unparsable tenant ID: '$tenantId'")
            throw UnauthorizedException("An error occurred authorizing your request.")
        }
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(AuthContextResolver::class.java)
    }
}
