/*
 * Sets up how the service talks HTTP in both directions: outgoing REST and Web clients, and the
 * JSON mapping of its id types. For each incoming servlet request, a request-scoped initializer
 * copies the caller's token and language headers onto outgoing client requests, so downstream
 * calls run with the same identity and locale. When the SSL property is true or absent, every
 * Boot-customized RestClient and WebClient builder gets the SSL bundle named "just". The mapper
 * builder registers string-based serializers, deserializers and map-key deserializers for the id
 * types, plus Instant handling and Kotlin module settings.
 */
package de.braretix.wikiservice.config

import de.braretix.search.shared.model.SearchableId
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.DriveDocumentId
import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.util.toKeyDeserializer

import jakarta.servlet.http.HttpServletRequest

import java.time.Instant

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.restclient.RestClientCustomizer
import org.springframework.boot.restclient.autoconfigure.RestClientSsl
import org.springframework.boot.webclient.WebClientCustomizer
import org.springframework.boot.webclient.autoconfigure.WebClientSsl
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.http.client.ClientHttpRequest
import org.springframework.http.client.ClientHttpRequestInitializer
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.context.annotation.RequestScope

import tools.jackson.core.JsonGenerator
import tools.jackson.core.JsonParser
import tools.jackson.databind.DeserializationContext
import tools.jackson.databind.SerializationContext
import tools.jackson.databind.ValueDeserializer
import tools.jackson.databind.ValueSerializer
import tools.jackson.databind.cfg.DateTimeFeature
import tools.jackson.databind.ext.javatime.deser.InstantDeserializer
import tools.jackson.databind.ext.javatime.ser.InstantSerializer
import tools.jackson.databind.json.JsonMapper
import tools.jackson.databind.module.SimpleModule
import tools.jackson.module.kotlin.KotlinFeature
import tools.jackson.module.kotlin.KotlinModule

@Configuration
@ControllerAdvice
class RestConfiguration {

    /**
     * Because of request scope, Spring builds one initializer per incoming HTTP request and
     * injects that request, so headers always come from the request being served; resolving the
     * bean outside an active request fails.
     */
    @Bean
    @RequestScope
    fun commonRequestInitializer(
        request: HttpServletRequest
    ) = ClientHttpRequestInitializer { clientRequest ->
        copyHeader(clientRequest, "just-token", request)
        // Headers are copied in this order, and each is added to the outgoing request, not set, so
        // a header already present there gains a second value.
        copyHeader(clientRequest, "Accept-Language", request)
    }

    /**
     * Reads a single value with getHeader, so when the incoming request carries a header several
     * times only one of its values is forwarded.
     */
    private fun copyHeader(clientRequest: ClientHttpRequest, headerName: String, fromRequest: HttpServletRequest) {
        clientRequest.headers.add(headerName, fromRequest.getHeader(headerName))
    }

    /**
     * matchIfMissing makes SSL the default: the customizer is skipped only when just.ssl.enabled
     * is present and not "true", for example "false".
     */
    @Bean
    @ConditionalOnProperty(name = ["just.ssl.enabled"], havingValue = "true", matchIfMissing = true)
    fun restClientCustomizer(ssl: RestClientSsl): RestClientCustomizer =
        RestClientCustomizer { builder -> builder.apply(ssl.fromBundle("just")) }

    /**
     * Same condition and bundle as the RestClient customizer, so blocking and reactive clients
     * share one SSL setup.
     */
    @Bean
    @ConditionalOnProperty(name = ["just.ssl.enabled"], havingValue = "true", matchIfMissing = true)
    fun webClientCustomizer(ssl: WebClientSsl): WebClientCustomizer =
        WebClientCustomizer { builder -> builder.apply(ssl.fromBundle("just")) }

    /**
     * The SimpleModule is added before the Kotlin module, and the date features are switched off
     * on the builder as a whole, so the settings apply to every mapper built from this builder.
     */
    @Bean
    fun jackson2ObjectMapperBuilder(): JsonMapper.Builder = JsonMapper.builder().apply {
        addModule(
            SimpleModule().apply {
                // Each id type gets up to three handlers: a serializer that writes the id as a
                // JSON string, a value deserializer that reads a string token back into the type,
                // and a key deserializer so the type can be used as a map key. Round trips rely on
                // toString yielding text the String constructor accepts.
                addSerializer(WikiId::class.java, object : ValueSerializer<WikiId>() {
                    override fun serialize(value: WikiId, gen: JsonGenerator, serializers: SerializationContext) {
                        gen.writeString(value.toString())
                    }
                })
                addDeserializer(WikiId::class.java, object : ValueDeserializer<WikiId>() {
                    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): WikiId =
                        p.string.let(::WikiId)
                })
                // toKeyDeserializer turns the String-to-id function into a key deserializer, so a
                // JSON object keyed by wiki ids can be read as a Map with WikiId keys.
                addKeyDeserializer(WikiId::class.java, { s: String -> WikiId(s) }.toKeyDeserializer())

                addSerializer(ChapterId::class.java, object : ValueSerializer<ChapterId>() {
                    override fun serialize(value: ChapterId, gen: JsonGenerator, serializers: SerializationContext) {
                        gen.writeString(value.toString())
                    }
                })

                addDeserializer(ChapterId::class.java, object : ValueDeserializer<ChapterId>() {
                    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ChapterId =
                        p.string.let(::ChapterId)
                })
                addKeyDeserializer(ChapterId::class.java, { s: String -> ChapterId(s) }.toKeyDeserializer())


                addSerializer(ArticleId::class.java, object : ValueSerializer<ArticleId>() {
                    override fun serialize(value: ArticleId, gen: JsonGenerator, serializers: SerializationContext) {
                        gen.writeString(value.toString())
                    }
                })

                addDeserializer(ArticleId::class.java, object : ValueDeserializer<ArticleId>() {
                    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ArticleId =
                        p.string.let(::ArticleId)
                })
                addKeyDeserializer(ArticleId::class.java, { s: String -> ArticleId(s) }.toKeyDeserializer())

                addSerializer(ArticleVersionId::class.java, object : ValueSerializer<ArticleVersionId>() {
                    override fun serialize(
                        value: ArticleVersionId,
                        gen: JsonGenerator,
                        serializers: SerializationContext
                    ) {
                        gen.writeString(value.toString())
                    }
                })

                addDeserializer(ArticleVersionId::class.java, object : ValueDeserializer<ArticleVersionId>() {
                    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ArticleVersionId =
                        p.string.let(::ArticleVersionId)
                })
                addKeyDeserializer(ArticleVersionId::class.java, { s: String -> ArticleVersionId(s) }.toKeyDeserializer())

                addSerializer(ProfileId::class.java, object : ValueSerializer<ProfileId>() {
                    override fun serialize(
                        value: ProfileId,
                        gen: JsonGenerator,
                        serializers: SerializationContext
                    ) {
                        gen.writeString(value.toString())
                    }
                })

                addDeserializer(ProfileId::class.java, object : ValueDeserializer<ProfileId>() {
                    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ProfileId =
                        p.string.let(::ProfileId)
                })
                addKeyDeserializer(ProfileId::class.java, { s: String -> ProfileId(s) }.toKeyDeserializer())

                addSerializer(TenantId::class.java, object : ValueSerializer<TenantId>() {
                    override fun serialize(
                        value: TenantId,
                        gen: JsonGenerator,
                        serializers: SerializationContext
                    ) {
                        gen.writeString(value.toString())
                    }
                })

                addDeserializer(TenantId::class.java, object : ValueDeserializer<TenantId>() {
                    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): TenantId =
                        p.string.let(::TenantId)
                })
                addKeyDeserializer(TenantId::class.java, { s: String -> TenantId(s) }.toKeyDeserializer())

                addSerializer(GranteeId::class.java, object : ValueSerializer<GranteeId>() {
                    override fun serialize(
                        value: GranteeId,
                        gen: JsonGenerator,
                        serializers: SerializationContext
                    ) {
                        gen.writeString(value.toString())
                    }
                })

                addDeserializer(GranteeId::class.java, object : ValueDeserializer<GranteeId>() {
                    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): GranteeId =
                        p.string.let(::GranteeId)
                })
                // A constructor reference is used here instead of a lambda. It is passed to
                // toKeyDeserializer in the same way as the lambdas for the other ids.
                addKeyDeserializer(GranteeId::class.java, ::GranteeId.toKeyDeserializer())

                // Both value and key parsing go through ParentId.Companion.deserialize rather than
                // a constructor. No serializer for ParentId is registered in this module.
                addDeserializer(ParentId::class.java, object : ValueDeserializer<ParentId>() {
                    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ParentId =
                        p.string.let(ParentId.Companion::deserialize)
                })
                addKeyDeserializer(ParentId::class.java, ParentId.Companion::deserialize.toKeyDeserializer())

                // Uses the canonical-id form in both directions, toCanonicalId when writing and
                // fromCanonicalId when reading values and keys, so the text written is the text
                // the reader expects.
                addSerializer(SearchableId::class.java, object : ValueSerializer<SearchableId>() {
                    override fun serialize(value: SearchableId, gen: JsonGenerator, serializers: SerializationContext) {
                        gen.writeString(value.toCanonicalId())
                    }
                })

                addDeserializer(SearchableId::class.java, object : ValueDeserializer<SearchableId>() {
                    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): SearchableId =
                        p.string.let(SearchableId::fromCanonicalId)
                })
                addKeyDeserializer(SearchableId::class.java, SearchableId::fromCanonicalId.toKeyDeserializer())

                // With WRITE_DATES_AS_TIMESTAMPS disabled further down, Instants are written as
                // ISO-8601 text instead of numbers. With READ_DATE_TIMESTAMPS_AS_NANOSECONDS also
                // disabled, an integer read as an Instant counts as milliseconds, so 1500 becomes
                // 1.5 seconds after the epoch.
                addSerializer(Instant::class.java, InstantSerializer.INSTANCE)
                addDeserializer(Instant::class.java, InstantDeserializer.INSTANT)

                // Writes only the wrapped id field as text rather than the whole object, so the
                // JSON form is a bare UUID string.
                addSerializer(DriveDocumentId::class.java, object : ValueSerializer<DriveDocumentId>() {
                    override fun serialize(value: DriveDocumentId, gen: JsonGenerator, serializers: SerializationContext) {
                        gen.writeString(value.id.toString())
                    }
                })

                // The value path parses the text with UUID.fromString, which throws
                // IllegalArgumentException for text that is not in UUID form. Mapping then fails
                // instead of producing an id.
                addDeserializer(DriveDocumentId::class.java, object : ValueDeserializer<DriveDocumentId>() {
                    override fun deserialize(
                        p: JsonParser,
                        ctxt: DeserializationContext
                    ): DriveDocumentId = DriveDocumentId(java.util.UUID.fromString(p.string))
                })
                // The key path hands the raw text to the String constructor of DriveDocumentId
                // instead of UUID.fromString, so map keys are not checked by the UUID parse above.
                addKeyDeserializer(DriveDocumentId::class.java, { s: String -> DriveDocumentId(s) }.toKeyDeserializer())
            }
        ).addModule(
            KotlinModule.Builder().apply {
                // With both NullTo features off, an explicit JSON null for a collection or map
                // stays null, and mapping fails if the Kotlin parameter is non-nullable. With
                // NullIsSameAsDefault off, an explicit null does not fall back to the parameter's
                // default value.
                disable(KotlinFeature.NullToEmptyCollection)
                disable(KotlinFeature.NullToEmptyMap)
                disable(KotlinFeature.NullIsSameAsDefault)
                // With SingletonSupport off, deserializing a Kotlin object declaration creates a
                // new instance instead of returning the singleton. With StrictNullChecks off, null
                // elements inside collections are not checked against the declared element type.
                disable(KotlinFeature.SingletonSupport)
                disable(KotlinFeature.StrictNullChecks)
            }.build()
        ).disable(
            DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS,
            DateTimeFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS,
            DateTimeFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS,
        )
    }
}
