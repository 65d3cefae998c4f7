package de.braretix.wikiservice.util

import tools.jackson.core.JsonGenerator
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.KeyDeserializer
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueDeserializer
import tools.jackson.databind.ValueSerializer
import tools.jackson.databind.module.SimpleModule
import tools.jackson.module.kotlin.KotlinModule

fun buildKotlinModule(init: KotlinModule.Builder.() -> Unit = {}) = KotlinModule.Builder().apply(init).build()

/**
 * Register a serializer inferring the type
 */
inline fun <reified T> SimpleModule.addSerializer(noinline serializer: (T) -> String): SimpleModule {
    return addJsonSerializer(serializer.toJsonSerializer())
}

/**
 * Register a deserializer inferring the type in a function
 *
 * Registers both as a json property deserializer and as a key deserializer
 */
inline fun <reified T> SimpleModule.addDeserializer(noinline deserializer: (String) -> T): SimpleModule {
    // The same function also becomes the key deserializer, so the type can be used as a map key in
    // JSON.
    addJsonDeserializer(deserializer.toJsonDeserializer())
    return addKeyDeserializer<T>(deserializer.toKeyDeserializer())
}

/**
 * Just calls [SimpleModule.addSerializer] with an implicit class for the generic
 * type reifying trick.
 */
inline fun <reified T> SimpleModule.addJsonSerializer(serializer: ValueSerializer<T>): SimpleModule {
    return addSerializer(T::class.java, serializer)
}

/**
 * Just calls [SimpleModule.addDeserializer] with an implicit class for the generic
 * type reifying trick.
 */
inline fun <reified T> SimpleModule.addJsonDeserializer(deserializer: ValueDeserializer<T>): SimpleModule {
    return addDeserializer(T::class.java, deserializer)
}

/**
 * Just calls [SimpleModule.addKeyDeserializer] with an implicit class for the generic
 * type reifying trick.
 */
inline fun <reified T> SimpleModule.addKeyDeserializer(keyDeserializer: KeyDeserializer) =
    addKeyDeserializer(T::class.java, keyDeserializer)

/**
 * The function is the string form of the value; the result is always written as a JSON string.
 */
inline fun <reified T> ((T) -> String).toJsonSerializer() = object : ValueSerializer<T>() {
    override fun serialize(value: T, gen: JsonGenerator, serializers: SerializationContext) {
        gen.writeString(this@toJsonSerializer(value))
    }
}

/**
 * Reads the current token's text with p.string and hands it to the function unchanged; exceptions
 * from the function propagate to Jackson.
 */
inline fun <reified T> ((String) -> T).toJsonDeserializer() = object : ValueDeserializer<T>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): T {
        return this@toJsonDeserializer(p.string)
    }
}

/**
 * Not reified, since the key deserializer is untyped; the type is only bound when it is registered
 * with addKeyDeserializer.
 */
inline fun <T> ((String) -> T).toKeyDeserializer() = object : KeyDeserializer() {
    override fun deserializeKey(key: String, ctxt: DeserializationContext): T? {
        return this@toKeyDeserializer(key)
    }
}
