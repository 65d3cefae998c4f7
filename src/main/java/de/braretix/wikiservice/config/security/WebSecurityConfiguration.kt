package de.braretix.wikiservice.config.security

import de.braretix.jwtfilter.JwtAuthenticationProcessingFilter
import de.braretix.jwtfilter.verifier.JwtVerifier
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.security.config.Customizer.withDefaults
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity
import org.springframework.security.config.annotation.web.configurers.AnonymousConfigurer
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer
import org.springframework.security.config.annotation.web.configurers.CsrfConfigurer
import org.springframework.security.config.annotation.web.configurers.ExceptionHandlingConfigurer
import org.springframework.security.config.annotation.web.configurers.HeadersConfigurer
import org.springframework.security.config.annotation.web.configurers.SessionManagementConfigurer
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.web.SecurityFilterChain
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher

@Configuration
@EnableWebSecurity
class WebSecurityConfiguration {
  /**
   * One pattern is shared by the JWT filter's ignore matcher and the permitAll rule, so editing it
   * changes both. The ** matches any depth, for example /internal/version and
   * /internal/migrate/relativizeLinks.
   */
  private val internalApi = "/internal/**"

  @Bean
  fun configureSecurity(http: HttpSecurity, jwtVerifier: JwtVerifier): SecurityFilterChain {
    // setup the JWT authentication filter
    val jwtFilter = JwtAuthenticationProcessingFilter(jwtVerifier)
    // Passes the filter the same matcher that the authorization rules permit below, so the filter
    // and the rules agree on which paths count as internal.
    jwtFilter.applyIgnoreFilterMatcher(PathPatternRequestMatcher.withDefaults().matcher(internalApi))

    http // don't create sessions
    .sessionManagement { session: SessionManagementConfigurer<*> ->
      session.sessionCreationPolicy(
          SessionCreationPolicy.STATELESS
      )
    }
        // configures exception handling
        .exceptionHandling(withDefaults())
        // disable CSRF protection
        .csrf { csrf: CsrfConfigurer<HttpSecurity?> -> csrf.disable() }
        // configures HTTP caching headers
        .headers { headers: HeadersConfigurer<*> -> headers.cacheControl(withDefaults()) }
        // configures anonymous access
        .anonymous(withDefaults<AnonymousConfigurer<HttpSecurity>>()) // authorize requests
        .authorizeHttpRequests { authz: AuthorizeHttpRequestsConfigurer<*>.AuthorizationManagerRequestMatcherRegistry ->
          authz
              // do not protect the internal API
              .requestMatchers(PathPatternRequestMatcher.withDefaults().matcher(internalApi))
              .permitAll()
              // require authentication for everything that reaches here
              .anyRequest()
              .fullyAuthenticated()
        }
        // add the JWT filter after the pre-authentication filter
        .addFilterAfter(jwtFilter, AbstractPreAuthenticatedProcessingFilter::class.java)

    return http.build()
  }
}
