package de.braretix.search.shared.util

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.KeyDeserializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.module.SimpleModule

/**
 * Register a serializer inferring the type
 */
inline fun <reified T> SimpleModule.addSerializer(noinline serializer: (T) -> String): SimpleModule {
    // The reified T supplies the class the serializer is registered for.
    return addJsonSerializer(serializer.toJsonSerializer())
}

/**
 * Register a deserializer inferring the type in a function
 *
 * Registers both as a json property deserializer and as a key deserializer
 */
inline fun <reified T> SimpleModule.addDeserializer(noinline deserializer: (String) -> T): SimpleModule {
    // Registering T as a key type too lets it be used as a map key in JSON.
    addJsonDeserializer(deserializer.toJsonDeserializer())
    return addKeyDeserializer<T>(deserializer.toKeyDeserializer())
}

/**
 * Just calls [SimpleModule.addSerializer] with an implicit class for the generic
 * type reifying trick.
 */
inline fun <reified T> SimpleModule.addJsonSerializer(serializer: JsonSerializer<T>): SimpleModule {
    // T::class.java works here only because the function is inline and T is reified.
    return addSerializer(T::class.java, serializer)
}

/**
 * Just calls [SimpleModule.addDeserializer] with an implicit class for the generic
 * type reifying trick.
 */
inline fun <reified T> SimpleModule.addJsonDeserializer(deserializer: JsonDeserializer<T>): SimpleModule {
    return addDeserializer(T::class.java, deserializer)
}

/**
 * Just calls [SimpleModule.addKeyDeserializer] with an implicit class for the generic
 * type reifying trick.
 */
inline fun <reified T> SimpleModule.addKeyDeserializer(keyDeserializer: KeyDeserializer): SimpleModule =
    addKeyDeserializer(T::class.java, keyDeserializer)

/**
 * The function is the string form of the value; the result is always written as a JSON string.
 */
inline fun <reified T> ((T) -> String).toJsonSerializer() = object : JsonSerializer<T>() {
    // Always writes a JSON string, even when the text looks like a number.
    override fun serialize(value: T, gen: JsonGenerator, serializers: SerializerProvider) {
        gen.writeString(this@toJsonSerializer(value))
    }
}

/**
 * Reads the current token's text and hands it to the function unchanged; exceptions from the
 * function propagate to Jackson.
 */
inline fun <reified T> ((String) -> T).toJsonDeserializer() = object : JsonDeserializer<T>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): T {
        // p.text is the text of the current token, so a numeric token reaches the function as its
        // digits.
        return this@toJsonDeserializer(p.text)
    }
}

/**
 * Not reified, since the key deserializer is untyped; the type is only bound when it is registered
 * with addKeyDeserializer.
 */
inline fun <T> ((String) -> T).toKeyDeserializer() = object : KeyDeserializer() {
    // The function's result is returned as is, with no null check.
    override fun deserializeKey(key: String, ctxt: DeserializationContext): T? {
        return this@toKeyDeserializer(key)
    }
}
