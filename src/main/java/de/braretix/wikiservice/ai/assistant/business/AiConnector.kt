/*
 * Connects to an AI service over HTTP through one WebClient whose base URL comes from
 * configuration, with a localhost default. A blocking check asks the service whether an LLM is
 * available for a tenant. A streaming call posts the system prompt and prompt as JSON and reads
 * the reply as server-sent events. Each named event is parsed with the injected JsonMapper into
 * one of the sealed LlmStreamEvent cases. Error events become typed exceptions that end the Flux.
 */
package de.braretix.wikiservice.ai.assistant.business

import de.braretix.wikiservice.exception.BadGatewayException
import de.braretix.wikiservice.exception.BadLlmCredentials
import de.braretix.wikiservice.exception.RateLimitException
import de.braretix.wikiservice.model.TenantId
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.core.ParameterizedTypeReference
import org.springframework.http.MediaType
import org.springframework.http.codec.ServerSentEvent
import org.springframework.stereotype.Service
import org.springframework.web.reactive.function.client.WebClient
import org.springframework.web.util.UriBuilder
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono
import tools.jackson.databind.json.JsonMapper

@Service
class AiConnector(
    @param:Value("\${just.ai.baseUrl:https://localhost:8003/ai}")
    private val aiBaseUrl: String,
    webClientBuilder: WebClient.Builder,
    private val mapper: JsonMapper,
) {

    /**
     * Built once at construction; every request path below is resolved relative to aiBaseUrl.
     */
    private val webClient: WebClient = webClientBuilder
        .baseUrl(aiBaseUrl)
        .build()

    fun isAvailable(tenantId: TenantId): Boolean {
        // block() waits on the calling thread for the reply, and an empty body yields false. Error
        // HTTP statuses make retrieve() signal an exception rather than return false.
        return webClient.get()
            .uri { uriBuilder: UriBuilder ->
                uriBuilder.path("/internal/llm/available")
                    .queryParam("tenantId", tenantId.toString())
                    .build()
            }
            .retrieve()
            .bodyToMono(Boolean::class.java)
            .block() ?: false
    }

    fun generateTextStream(
        tenantId: TenantId,
        systemPrompt: String,
        prompt: String,
    ): Flux<LlmStreamEvent> {
        // Nothing is sent until the returned Flux is subscribed, and each new subscription issues
        // its own POST.
        return webClient.post()
            .uri { uriBuilder: UriBuilder ->
                uriBuilder.path("/internal/llm/generate/stream")
                    .queryParam("tenantId", tenantId.toString())
                    .build()
            }
            .contentType(MediaType.APPLICATION_JSON)
            .accept(MediaType.TEXT_EVENT_STREAM)
            .bodyValue(
                GenerateStreamRequest(
                    systemPrompt = systemPrompt,
                    prompt = prompt,
                )
            )
            .retrieve()
            .bodyToFlux(SSE_TYPE)
            .flatMap { sse: ServerSentEvent<String> ->
                val eventType = sse.event()
                val data = sse.data()

                // Events without a name carry no type to dispatch on, so they are dropped without
                // parsing their data.
                if (eventType.isNullOrBlank()) {
                    return@flatMap Mono.empty()
                }

                // Parsing happens synchronously inside flatMap, so a malformed or incomplete
                // payload throws here and is caught below instead of escaping the operator.
                try {
                    when (eventType) {
                        "text" -> {
                            val payload = mapper.readValue(data, TextEventPayload::class.java)
                            Mono.just(LlmStreamEvent.Text(payload.text))
                        }

                        "thinking" -> {
                            val payload = mapper.readValue(data, ThinkingEventPayload::class.java)
                            Mono.just(
                                LlmStreamEvent.Thinking(
                                    blockId = payload.blockId,
                                    text = payload.text,
                                )
                            )
                        }

                        "done" -> {
                            val payload = mapper.readValue(data, DoneEventPayload::class.java)
                            Mono.just(
                                LlmStreamEvent.Done(
                                    finishReason = payload.finishReason,
                                )
                            )
                        }

                        "error" -> {
                            val payload = mapper.readValue(data, ErrorEventPayload::class.java)

                            // Any of these Mono.error results terminates the whole stream. A blank
                            // message falls back to a default, so type "BAD_LLM_CREDENTIALS" with
                            // message "" yields BadLlmCredentials("Bad llm credentials").
                            when (payload.type) {
                                "RATE_LIMIT_EXCEPTION" -> Mono.error(
                                    RateLimitException(payload.message.ifBlank { "Rate limit or quota exceeded" })
                                )

                                "BAD_LLM_CREDENTIALS" -> Mono.error(
                                    BadLlmCredentials(payload.message.ifBlank { "Bad llm credentials" })
                                )

                                "BAD_GATEWAY_EXCEPTION" -> Mono.error(
                                    BadGatewayException(payload.message.ifBlank { "Unknown error" })
                                )

                                else -> Mono.error(
                                    IllegalStateException(
                                        payload.message.ifBlank { "Unknown AI stream error" }
                                    )
                                )
                            }
                        }

                        else -> {
                            // Unrecognised event types are logged and skipped, so the stream keeps
                            // running.
                            LOG.debug("Ignoring unknown SSE event type={} data={}", eventType, data)
                            Mono.empty()
                        }
                    }
                } catch (exception: Throwable) {
                    // Keeps the event name, raw data and original cause together so the failing
                    // event can be identified from the error.
                    Mono.error(
                        IllegalStateException("Could not parse SSE event '$eventType': $data", exception)
                    )
                }
            }
            .doOnSubscribe {
                // Logging covers only subscription and cancellation, not completion or errors.
                LOG.debug("Starting AI stream for tenant {}", tenantId)
            }
            .doOnCancel {
                LOG.debug("AI stream cancelled for tenant {}", tenantId)
            }
    }

    /**
     * Serialized as the JSON request body of the stream call.
     */
    data class GenerateStreamRequest(
        val systemPrompt: String,
        val prompt: String,
    )

    data class TextEventPayload(
        val text: String,
    )

    data class ThinkingEventPayload(
        val blockId: String,
        val text: String,
    )

    /**
     * The default of null lets a done event whose data omits finishReason still parse.
     */
    data class DoneEventPayload(
        val finishReason: String? = null,
    )

    data class ErrorEventPayload(
        val type: String,
        val message: String,
    )

    /**
     * Consumers only ever receive these three cases as values, because error events arrive as Flux
     * errors.
     */
    sealed interface LlmStreamEvent {
        data class Text(val text: String) : LlmStreamEvent
        data class Thinking(
            val blockId: String,
            val text: String,
        ) : LlmStreamEvent
        data class Done(val finishReason: String?) : LlmStreamEvent
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(AiConnector::class.java)

        /**
         * The anonymous subclass keeps the generic argument at runtime, so the decoder yields
         * ServerSentEvent objects whose data is a String that is then parsed per event type.
         */
        private val SSE_TYPE = object : ParameterizedTypeReference<ServerSentEvent<String>>() {}
    }

}
