// Stands in for the sign-in (identity) service: publishes the seed's tenants, profiles and user groups, and issues JWTs.
package de.braretix.standins

import com.fasterxml.jackson.databind.JsonNode
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import com.sun.net.httpserver.HttpExchange
import org.apache.kafka.clients.producer.KafkaProducer
import org.apache.kafka.clients.producer.ProducerConfig
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringSerializer
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.Date

class SignInStandIn(private val seed: JsonNode) {
    private val key = KeyFactory.getInstance("RSA")
        .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(appConfig("just.common.jwt.privateKey"))))

    fun publishSeed(bootstrapServers: String) {
        val records = seed["tenants"].map { t ->
            ProducerRecord("just.tenants", t.text("id"), mapOf("id" to t.text("id"), "name" to t.text("name"), "deeplKey" to t.text("deeplKey"), "llmSettings" to t["llmSettings"]))
        } + seed["profiles"].map { p ->
            val (first, last) = p.text("firstName") to p.text("lastName")
            ProducerRecord(
                "just.profiles", p.text("id"),
                mapOf(
                    "id" to p.text("id"), "tenantId" to p.text("tenantId"), "email" to p.text("email"), "fullName" to "$first $last",
                    "firstName" to first, "lastName" to last, "profileHash" to null, "imageUrl" to "",
                    "active" to true, "blocked" to false, "deleted" to false,
                ),
            )
        } + seed["userGroups"].map { g ->
            ProducerRecord("just.userGroups", g.text("groupId"), mapOf("groupId" to g.text("groupId"), "name" to g.text("name"), "tenantId" to g.text("tenantId"), "isAllTenantUsersGroup" to false))
        }
        KafkaProducer(mapOf<String, Any>(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG to bootstrapServers), StringSerializer(), StringSerializer()).use { producer ->
            records.map { producer.send(ProducerRecord(it.topic(), it.key(), json.writeValueAsString(it.value()))) }.forEach { it.get() }
        }
    }

    fun handle(ex: HttpExchange) {
        if (ex.route("/signin") != "GET /token") return ex.reply(404, "")
        val profileId = ex.query("profile").orEmpty().removePrefix("PROFILE,")
        val profile = seed["profiles"].firstOrNull { it.text("id") == profileId } ?: return ex.reply(404, "")
        val now = System.currentTimeMillis()
        val claims = JWTClaimsSet.Builder().subject("PROFILE,$profileId").claim("tenantId", profile.text("tenantId"))
            .issueTime(Date(now)).expirationTime(Date(now + 12 * 3600 * 1000)).build()
        ex.reply(200, SignedJWT(JWSHeader(JWSAlgorithm.RS256), claims).apply { sign(RSASSASigner(key)) }.serialize(), "text/plain")
    }
}
