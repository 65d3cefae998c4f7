/*
 * Registers a Jackson module that stores a UserGroupId as a JSON string made by toString and
 * rebuilds it from that string.
 */
package de.braretix.wikiservice.serializer

import de.braretix.wikiservice.model.UserGroupId
import tools.jackson.core.JsonGenerator
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueDeserializer
import tools.jackson.databind.ValueSerializer
import tools.jackson.databind.module.SimpleModule

/**
 * Serialize and deserialize UserGroupId instances to strings.
 */
class UserGroupIdSerializer : SimpleModule() {
    init {
        addSerializer(UserGroupId::class.java, object : ValueSerializer<UserGroupId>() {
            override fun serialize(value: UserGroupId?, gen: JsonGenerator?, provider: SerializationContext?) {
                // The output depends entirely on UserGroupId.toString, so changing that method
                // changes the JSON format.
                checkNotNull(gen).writeString(value?.toString())
            }
        })
        addDeserializer(UserGroupId::class.java, object : ValueDeserializer<UserGroupId?>() {
            override fun deserialize(p: JsonParser?, ctxt: DeserializationContext?): UserGroupId {
                // The string is wrapped unchanged; reading gives the original id back only when
                // toString returns exactly the constructor's input.
                return UserGroupId(checkNotNull(p).valueAsString)
            }
        })
    }
}
