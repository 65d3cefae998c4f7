/*
 * Registers a Jackson module that writes a ProfileId as a JSON string holding its numeric id and
 * reads it back by parsing that string as a Long.
 */
package de.braretix.wikiservice.serializer

import de.braretix.wikiservice.model.ProfileId
import tools.jackson.core.JsonGenerator
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueDeserializer
import tools.jackson.databind.ValueSerializer
import tools.jackson.databind.module.SimpleModule

/**
 * Serialize and deserialize ProfileId instances to strings.
 */
class ProfileIdSerializer : SimpleModule() {
    init {
        addSerializer(ProfileId::class.java, object : ValueSerializer<ProfileId>() {
            override fun serialize(value: ProfileId?, gen: JsonGenerator?, provider: SerializationContext?) {
                // checkNotNull throws IllegalStateException if no generator is passed.
                checkNotNull(gen).writeString(value?.id.toString())
            }
        })
        addDeserializer(ProfileId::class.java, object : ValueDeserializer<ProfileId?>() {
            override fun deserialize(p: JsonParser?, ctxt: DeserializationContext?): ProfileId {
                // Text that is not a decimal Long, such as "abc", makes toLong throw
                // NumberFormatException, and the read fails.
                return ProfileId(checkNotNull(p).valueAsString.toLong())
            }
        })
    }
}
