/*
 * Registers a custom argument resolver with Spring MVC through WebMvcConfigurer, building it from
 * the authorization and wiki services.
 */
package de.braretix.wikiservice.config

import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.business.WikiService
import org.springframework.context.annotation.Configuration
import org.springframework.web.method.support.HandlerMethodArgumentResolver
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer

@Configuration
class WikiWebConfiguration(
    private val authService: AuthorizationService,
    private val wikiService: WikiService,
) : WebMvcConfigurer {

    override fun addArgumentResolvers(argumentResolvers: MutableList<HandlerMethodArgumentResolver>) {
        // Appended at the end, so resolvers already in the list are consulted before this one.
        argumentResolvers += AuthContextResolver(authService, wikiService)
    }
}
