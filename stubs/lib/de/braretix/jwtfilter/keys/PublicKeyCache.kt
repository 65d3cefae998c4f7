// Stand-in for the maker's JWT filter library (de.braretix.jwtfilter), which no registry serves.
package de.braretix.jwtfilter.keys

import java.security.KeyFactory
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Optional

/**
 * The RSA key pair for signing and verifying JWTs. Each provider yields DER bytes (public key X.509, private key
 * PKCS#8) or empty; it is called on first use only, so a service that only verifies needs no private key.
 */
class PublicKeyCache(
    privateKeyProvider: () -> Optional<ByteArray>,
    publicKeyProvider: () -> Optional<ByteArray>,
) {
    val privateKey: RSAPrivateKey by lazy {
        val der = privateKeyProvider().orElseThrow { IllegalStateException("no JWT private key configured") }
        KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der)) as RSAPrivateKey
    }

    val publicKey: RSAPublicKey by lazy {
        val der = publicKeyProvider().orElseThrow { IllegalStateException("no JWT public key configured") }
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der)) as RSAPublicKey
    }
}
