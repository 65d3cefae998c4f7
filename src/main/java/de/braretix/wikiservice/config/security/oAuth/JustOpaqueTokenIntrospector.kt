/*
 * Validates opaque bearer tokens by asking a remote introspection endpoint through a Nimbus-based
 * delegate, caching each resulting principal by its token string. introspect reads through that
 * cache, then rebuilds the principal with profileId as its name and authorities derived from its
 * scopes.
 */
package de.braretix.wikiservice.config.security.oAuth

import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.LoadingCache
import java.time.Duration
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.oauth2.core.DefaultOAuth2AuthenticatedPrincipal
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal
import org.springframework.security.oauth2.server.resource.introspection.NimbusOpaqueTokenIntrospector
import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenIntrospector

class JustOpaqueTokenIntrospector(introspectionUri: String, clientId: String, clientSecret: String,
                                  maxAccessTokenCacheSize: Long) : OpaqueTokenIntrospector {

    private val delegate: OpaqueTokenIntrospector = NimbusOpaqueTokenIntrospector(introspectionUri, clientId, clientSecret)

    /**
     * An entry lives at most one minute after loading. Once it is five seconds old, the next read
     * triggers a reload in the background while still returning the cached principal. Beyond
     * maxAccessTokenCacheSize entries, entries are evicted by size.
     */
    val principalCache: LoadingCache<String, OAuth2AuthenticatedPrincipal> = run {
        val caffeine = Caffeine.newBuilder()
                .expireAfterWrite(Duration.ofMinutes(1))
                .refreshAfterWrite(Duration.ofSeconds(5))
                .maximumSize(maxAccessTokenCacheSize)
                .recordStats()

        // A cache miss calls the remote endpoint synchronously, so a failed introspection
        // propagates out of introspect.
        caffeine.build<String, OAuth2AuthenticatedPrincipal> { token -> delegate.introspect(token) }
    }

    override fun introspect(token: String): OAuth2AuthenticatedPrincipal {
        val principal = principalCache[token]!!
        val profileId = principal.getAttribute<String>("profileId")
        // The profileId attribute, not the token subject, becomes the principal's name, and all
        // attributes are kept unchanged.
        return DefaultOAuth2AuthenticatedPrincipal(profileId, principal.attributes, extractAuthorities(principal))
    }

    private fun extractAuthorities(principal: OAuth2AuthenticatedPrincipal): List<GrantedAuthority> {
        // Each scope maps to one authority, so scopes [read, write] give SCOPE_read and
        // SCOPE_write. A missing scope attribute yields no authorities.
        return (principal.getAttribute<List<String>>("scope") ?: emptyList())
                .map { scope -> "SCOPE_$scope" }
                .map { SimpleGrantedAuthority(it) }
                .toList()
    }
}
