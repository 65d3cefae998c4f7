/*
 * Converts KafkaUserGroup to and from JSON bytes for Kafka, with the same structure as
 * ProfileSerde. One object serves as Serde, serializer and deserializer over a shared mapper.
 */
package de.braretix.wikiservice.kafka

import de.braretix.wikiservice.kafka.model.KafkaUserGroup
import de.braretix.wikiservice.serializer.TenantIdSerializer
import de.braretix.wikiservice.serializer.UserGroupIdSerializer
import org.apache.kafka.common.serialization.Deserializer
import org.apache.kafka.common.serialization.Serde
import org.apache.kafka.common.serialization.Serializer
import tools.jackson.core.JacksonException
import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.json.JsonMapper

object UserGroupSerde :
  Serde<KafkaUserGroup>,
  Serializer<KafkaUserGroup>,
  Deserializer<KafkaUserGroup> {
  /**
   * Unknown fields are skipped, and the modules cover UserGroupId and TenantId values.
   */
  private val jsonMapper: JsonMapper =
    JsonMapper
      .builder()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .addModule(UserGroupIdSerializer())
      .addModule(TenantIdSerializer())
      .build()

  override fun deserializer(): Deserializer<KafkaUserGroup> = this

  override fun serializer(): Serializer<KafkaUserGroup> = this

  override fun serialize(
    topic: String?,
    userGroup: KafkaUserGroup?,
  ): ByteArray =
    try {
      jsonMapper.writeValueAsBytes(userGroup)
    } catch (e: JacksonException) {
      // Write errors are rethrown as IllegalStateException with the Jackson cause attached.
      throw IllegalStateException("Failed to serialize userGroup", e)
    }

  override fun deserialize(
    topic: String?,
    data: ByteArray?,
  ): KafkaUserGroup? =
    try {
      // A null payload, such as a tombstone, returns null without touching the mapper. Malformed
      // bytes become IllegalArgumentException.
      data?.let { jsonMapper.readValue(data, KafkaUserGroup::class.java) }
    } catch (e: JacksonException) {
      throw IllegalArgumentException("Failed to deserialize data to userGroup", e)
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
