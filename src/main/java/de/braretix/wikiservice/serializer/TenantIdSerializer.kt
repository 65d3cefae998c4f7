/*
 * Registers a Jackson module that writes a TenantId as a JSON string from its toString and reads
 * one by wrapping the raw string value. A value read back equals the one written only if toString
 * yields the same text the constructor takes.
 */
package de.braretix.wikiservice.serializer

import de.braretix.wikiservice.model.TenantId
import tools.jackson.core.JsonGenerator
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueDeserializer
import tools.jackson.databind.ValueSerializer
import tools.jackson.databind.module.SimpleModule

/**
 * Serialize and deserialize TenantId instances to strings.
 */
class TenantIdSerializer : SimpleModule() {
    init {
        addSerializer(TenantId::class.java, object : ValueSerializer<TenantId>() {
            override fun serialize(value: TenantId?, gen: JsonGenerator?, provider: SerializationContext?) {
                checkNotNull(gen).writeString(value?.toString())
            }
        })
        addDeserializer(TenantId::class.java, object : ValueDeserializer<TenantId?>() {
            override fun deserialize(p: JsonParser?, ctxt: DeserializationContext?): TenantId {
                // The token text goes into TenantId as is; this module does not trim or validate
                // it.
                return TenantId(checkNotNull(p).valueAsString)
            }
        })
    }
}
