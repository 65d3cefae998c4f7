// Stand-in for the maker's JWT filter library (de.braretix.jwtfilter), which no registry serves.
package de.braretix.jwtfilter.generator

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import de.braretix.jwtfilter.keys.PublicKeyCache
import java.time.Duration
import java.time.Instant
import java.util.Date

interface JwtGenerator {
    /** Returns a signed JWT with [subject] (e.g. `PROFILE,1`), the extra [claims] (e.g. `tenantId`) and `iat`/`exp`. */
    fun generate(subject: String, claims: Map<String, Any>, ttl: Duration): String
}

object JwtGenerators {
    /** An RS256 generator signing with the cache's private key. */
    @JvmStatic
    fun createEncryptedJwtGenerator(cache: PublicKeyCache): JwtGenerator = object : JwtGenerator {
        override fun generate(subject: String, claims: Map<String, Any>, ttl: Duration): String {
            val now = Instant.now()
            val claimsSet = JWTClaimsSet.Builder()
                .subject(subject)
                .issueTime(Date.from(now))
                .expirationTime(Date.from(now + ttl))
                .apply { claims.forEach { (name, value) -> claim(name, value) } }
                .build()
            val jwt = SignedJWT(JWSHeader(JWSAlgorithm.RS256), claimsSet)
            jwt.sign(RSASSASigner(cache.privateKey))
            return jwt.serialize()
        }
    }
}
