/*
 * Converts KafkaProfile to and from JSON bytes for Kafka clients. The single object is its own
 * Serde, serializer and deserializer, so every call shares one JsonMapper. Configure and close
 * hold no state to set up or release.
 */
package de.braretix.wikiservice.kafka

import de.braretix.wikiservice.kafka.model.KafkaProfile
import de.braretix.wikiservice.serializer.ProfileIdSerializer
import de.braretix.wikiservice.serializer.TenantIdSerializer
import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.Serde
import org.apache.kafka.common.serialization.Serializer
import tools.jackson.core.JacksonException
import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.json.JsonMapper

object ProfileSerde :
  Serde<KafkaProfile>,
  Serializer<KafkaProfile>,
  Deserializer<KafkaProfile> {
  /**
   * Unknown JSON fields are ignored, so payloads with extra properties still read. The two modules
   * handle ProfileId and TenantId values.
   */
  private val jsonMapper: JsonMapper =
    JsonMapper
      .builder()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .addModule(ProfileIdSerializer())
      .addModule(TenantIdSerializer())
      .build()

  override fun deserializer(): Deserializer<KafkaProfile> = this

  override fun serializer(): Serializer<KafkaProfile> = this

  override fun serialize(
    topic: String?,
    profile: KafkaProfile?,
  ): ByteArray =
    try {
      jsonMapper.writeValueAsBytes(profile)
    } catch (e: JacksonException) {
      // Jackson failures surface as IllegalStateException when writing but as
      // IllegalArgumentException when reading, with the cause kept in both cases.
      throw IllegalStateException("Failed to serialize profile", e)
    }

  override fun deserialize(
    topic: String?,
    data: ByteArray?,
  ): KafkaProfile? =
    try {
      // As in UserGroupSerde, a null payload, such as a tombstone record, yields null.
      data?.let { jsonMapper.readValue(data, KafkaProfile::class.java) }
    } catch (e: JacksonException) {
      throw IllegalArgumentException("Failed to deserialize data to Profile", e)
    }

  override fun configure(
    configs: Map<String?, *>?,
    isKey: Boolean,
  ) {
    // do nothing
  }

  override fun close() {
    // do nothing
  }
}
