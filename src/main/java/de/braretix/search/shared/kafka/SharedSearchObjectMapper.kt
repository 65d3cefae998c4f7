package de.braretix.search.shared.kafka

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.datatype.jsr310.deser.InstantDeserializer
import com.fasterxml.jackson.datatype.jsr310.ser.InstantSerializer
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import de.braretix.search.shared.model.ProfileId
import de.braretix.search.shared.model.SearchableId
import de.braretix.search.shared.model.TenantId
import de.braretix.search.shared.util.addDeserializer
import de.braretix.search.shared.util.addJsonDeserializer
import de.braretix.search.shared.util.addJsonSerializer
import de.braretix.search.shared.util.addSerializer
import java.time.Instant

/**
 * ObjectMapper for Kafka message serialization/deserialization.
 * Handles:
 * - SearchableId/ProfileId/TenantId serialization using canonical string format,
 *   also as map keys
 * - Instant serialization and deserialization via the Java Time serializers
 * - Kotlin classes via the Kotlin module
 * - Unknown properties are ignored
 */
object SharedSearchObjectMapper : ObjectMapper() {

    /**
     * Runs once, on first access of this object, so every caller gets a mapper that already has
     * the module and feature settings below.
     */
    init {
        // Ignore unknown properties instead of failing
        disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        // Kotlin constructors, default arguments and names such as isSearch
        registerKotlinModule()

        val module = SimpleModule().apply {
            // SearchableId: written as its canonical id, read back as value and as map key
            // The serializer and deserializer for each id type must stay inverses. Otherwise an id
            // written to Kafka would not read back as an equal value.
            addSerializer(SearchableId::toCanonicalId)
            addDeserializer(SearchableId::fromCanonicalId)

            // ProfileId
            addSerializer(ProfileId::toCanonicalId)
            addDeserializer(ProfileId::fromCanonicalId)

            // TenantId
            addSerializer(TenantId::toCanonicalId)
            addDeserializer(TenantId::fromCanonicalId)

            // Instant: use Jackson's built-in Java Time serializer and deserializer
            addJsonSerializer(InstantSerializer.INSTANCE)
            // Accepts ISO-8601 text as well as numeric epoch values.
            addJsonDeserializer(InstantDeserializer.INSTANT)
        }
        // Jackson applies a module's serializers when it is registered, so the module is fully
        // built before this call. Anything added to it afterwards would not take effect.
        registerModule(module)
    }
}
