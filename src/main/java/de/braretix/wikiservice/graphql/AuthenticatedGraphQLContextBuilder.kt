/*
 * Turns the Spring Security authentication of each GraphQL request into an
 * AuthenticatedGraphQLContext. `build` accepts only a JwtAuthenticationToken. It reads the profile
 * id from the principal and the tenant id from the `tenantId` custom claim. From these it makes an
 * AuthContext and a fresh DataLoaderRegistry with one loader from each injected factory. A missing
 * authentication, another authentication type, a missing tenant claim or an id that cannot be
 * parsed all end in NotAllowedException. The details go only to the log, and the client sees a
 * short message.
 */
package de.braretix.wikiservice.graphql

import de.braretix.jwtfilter.JwtAuthenticationToken
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.business.exceptions.NotAllowedException
import de.braretix.wikiservice.graphql.dataloader.DataLoaderFactory
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import graphql.kickstart.execution.context.GraphQLKickstartContext
import graphql.kickstart.servlet.context.DefaultGraphQLServletContextBuilder
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.dataloader.DataLoaderRegistry
import org.slf4j.LoggerFactory
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Component

@Component
class AuthenticatedGraphQLContextBuilder(
        private val authorizationService: AuthorizationService,
        private val dataLoaderFactories: List<DataLoaderFactory<*, *>>,
        private val wikiService: WikiService,
) : DefaultGraphQLServletContextBuilder() {
    override fun build(httpServletRequest: HttpServletRequest, httpServletResponse: HttpServletResponse): GraphQLKickstartContext {
        // With no authentication in the security context, the request fails here, before any id
        // parsing or loader creation.
        val authentication = SecurityContextHolder.getContext().authentication
                ?: throw NotAllowedException("You must be logged in to perform this request")

        if (authentication is JwtAuthenticationToken) {
            val authContext = AuthContext(
                    user = getProfileId(authentication),
                    tenantId = getTenantId(authentication),
                    authService = authorizationService,
                    wikiService = wikiService,
            )
            // The registry is built anew for each request, so every loader in it is created with
            // this caller's AuthContext.
            return AuthenticatedGraphQLContext(authContext, buildDataLoaderRegistry(authContext))
        }

        // Any non-JWT authentication is logged with its class name, while the caller gets only a
        // generic message.
        LOG.warn("We received an unknown type of authentication: ${authentication.javaClass.name}")
        throw NotAllowedException("An error occurred authorizing your request.")
    }

    private fun buildDataLoaderRegistry(
            authContext: AuthContext,
    ) = DataLoaderRegistry().apply {
        for (factory in dataLoaderFactories) {
            // Each loader is registered under its factory's `name.name`, the key resolvers use to
            // look it up, and loaders are registered in the order of the injected list.
            register(factory.name.name, factory.create(authContext))
        }
    }

    companion object {
        @Throws(NotAllowedException::class)
        private fun getProfileId(authentication: JwtAuthenticationToken): ProfileId =
                toProfileId(authentication.principal.toString())

        @Throws(NotAllowedException::class)
        private fun getTenantId(authentication: JwtAuthenticationToken) = authentication
                .customJwtClaims["tenantId"]
                ?.toString()
                ?.let(Companion::toTenantId)
                ?: throw NotAllowedException("You must be logged in a valid tenant")

        @Throws(NotAllowedException::class)
        private fun toProfileId(idString: String): ProfileId {
            // Any exception from the ProfileId constructor becomes NotAllowedException; the raw
            // string is logged but never returned to the client.
            try {
                return ProfileId(idString)
            } catch (ex: Exception) {
                LOG.warn("We received an unparsable profile ID: '$idString'", ex)
                throw NotAllowedException("An error occurred authorizing your request.")
            }
        }

        @Throws(NotAllowedException::class)
        private fun toTenantId(idString: String): TenantId {
            try {
                return TenantId(idString)
            } catch (ex: Exception) {
                LOG.warn("We received an unparsable tenant ID: '$idString'", ex)
                throw NotAllowedException("An error occurred authorizing your request.")
            }
        }

        private val LOG = LoggerFactory.getLogger(AuthenticatedGraphQLContextBuilder::class.java)
    }
}
