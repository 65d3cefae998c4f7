/*
 * A singleton deserializer used by the tenant consumer factories, which turns JSON record bytes
 * into KafkaTenant and ignores unknown fields.
 */
package de.braretix.wikiservice.kafka

import de.braretix.wikiservice.kafka.model.KafkaTenant
import org.apache.kafka.common.serialization.Deserializer
import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.json.JsonMapper
import java.io.IOException

/**
 * This class deserializes kafka object to tenant. Provided values can be null.
 */
object KafkaTenantDeserializer : Deserializer<KafkaTenant> {
    private val jsonMapper: JsonMapper = JsonMapper.builder()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .build()

    /**
     * A null payload, such as a Kafka tombstone record, yields null instead of a tenant. A read
     * failure raising IOException is rethrown as IllegalArgumentException.
     */
    override fun deserialize(topic: String, data: ByteArray?): KafkaTenant? {
        return try {
            if (data == null) null
            else jsonMapper.readValue(data, KafkaTenant::class.java)
        } catch (e: IOException) {
            throw IllegalArgumentException("Failed to deserialize data to KafkaTenant", e)
        }
    }
}
