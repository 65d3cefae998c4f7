/*
 * Builds one PublicKeyCache from two Base64-encoded key properties and exposes an encrypted JWT
 * generator and verifier that share it. Each key provider is a lambda that reads its property from
 * the Environment only when it is invoked, so no decoding happens while this class is being
 * constructed.
 */
package de.braretix.wikiservice.config.security

import de.braretix.jwtfilter.generator.JwtGenerator
import de.braretix.jwtfilter.generator.JwtGenerators
import de.braretix.jwtfilter.keys.PublicKeyCache
import de.braretix.jwtfilter.verifier.JwtVerifier
import de.braretix.jwtfilter.verifier.JwtVerifiers
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Primary
import org.springframework.core.env.Environment
import java.util.Base64
import java.util.Optional

@Configuration
class JwtConfiguration(environment: Environment) {

  companion object {
    private const val ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY = "just.common.jwt.publicKey"
    private const val ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY = "just.common.jwt.privateKey"

    private fun base64Decode(base64Key: String): ByteArray {
      return Base64.getDecoder().decode(base64Key)
    }
  }

  private val publicKeyCache: PublicKeyCache

  init {
    // An absent property yields an empty Optional rather than an error. A present but malformed
    // value makes the Base64 decoder throw IllegalArgumentException when the provider runs.
    val privateKeyProvider = {
      Optional.ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_PRIVATE_KEY))
          .map { base64Decode(it) }
    }
    val publicKeyProvider = {
      Optional.ofNullable(environment.getProperty(ENVIRONMENT_KEY_FOR_JWT_PUBLIC_KEY))
          .map { base64Decode(it) }
    }
    this.publicKeyCache = PublicKeyCache(privateKeyProvider, publicKeyProvider)
  }


  @Bean
  @Primary
  internal fun jwtGenerator(): JwtGenerator {
    return JwtGenerators.createEncryptedJwtGenerator(publicKeyCache)
  }

  @Bean
  @Primary
  internal fun jwtVerifier(): JwtVerifier {
    return JwtVerifiers.createEncryptedTokenVerifier(publicKeyCache)
  }

}
