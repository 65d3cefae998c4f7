// Stand-in for the maker's JWT filter library (de.braretix.jwtfilter), which no registry serves.
package de.braretix.jwtfilter.verifier

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.crypto.RSASSAVerifier
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import de.braretix.jwtfilter.keys.PublicKeyCache
import java.util.Date

interface JwtVerifier {
    /** Returns the claims of [token]; throws if it is malformed, not validly signed or expired (or has no `exp`). */
    fun verify(token: String): JWTClaimsSet
}

object JwtVerifiers {
    /** An RS256 verifier checking against the cache's public key. */
    @JvmStatic
    fun createEncryptedTokenVerifier(cache: PublicKeyCache): JwtVerifier = object : JwtVerifier {
        override fun verify(token: String): JWTClaimsSet {
            val jwt = SignedJWT.parse(token)
            check(jwt.header.algorithm == JWSAlgorithm.RS256 && jwt.verify(RSASSAVerifier(cache.publicKey))) {
                "JWT signature is not valid"
            }
            val claims = jwt.jwtClaimsSet
            check(claims.expirationTime?.after(Date()) == true) { "JWT has expired" }
            return claims
        }
    }
}
