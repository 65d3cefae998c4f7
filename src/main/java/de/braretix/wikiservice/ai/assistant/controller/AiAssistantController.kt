/*
 * Streams AI-generated text to the client as server-sent events. The application service gets the
 * request's instruction, text and auth context plus callbacks that turn each token into one event,
 * close the emitter on completion and close it with the error on failure. The returned handle lets
 * broken connections cancel generation.
 */
package de.braretix.wikiservice.ai.assistant.controller

import de.braretix.wikiservice.ai.assistant.application.AiAssistantApplicationService
import de.braretix.wikiservice.ai.assistant.application.model.AiTaskRequestDto
import de.braretix.wikiservice.ai.assistant.business.AiAssistantService
import de.braretix.wikiservice.authorization.AuthContext
import org.slf4j.LoggerFactory
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter

@RestController
@RequestMapping("/api/ai")
class AiAssistantController(
    private val aiAssistantApplicationService: AiAssistantApplicationService
) {
    @PostMapping(value = ["/generateText"], produces = [MediaType.TEXT_EVENT_STREAM_VALUE])
    fun generateText(@RequestBody aiTaskRequest: AiTaskRequestDto, authContext: AuthContext): SseEmitter {
        // A timeout of 0 disables the emitter's own timeout, so a long generation is not cut off.
        val emitter = SseEmitter(0L)
        var handle: AiAssistantService.StreamHandle? = null // verfügbar im Lambda

        handle = aiAssistantApplicationService.generateText(
            instruction = aiTaskRequest.instruction,
            text = aiTaskRequest.text,
            onToken = { token ->
                try {
                    emitter.send(SseEmitter.event().data(token))
                } catch (e: Exception) {
                    // A failed send means the client is gone, so the emitter is closed and
                    // generation cancelled instead of producing further tokens.
                    LOG.debug("Emitter send failed (client gone): ${e.message}")
                    try {
                        emitter.complete()
                    } catch (_: Exception) {
                        // client is already gone
                    }
                    // handle is assigned only once generateText returns, so a token arriving
                    // before then finds it null and skips the cancel.
                    handle?.cancel?.invoke()
                }
            },
            onComplete = { emitter.complete() },
            onError = { t ->
                LOG.info("Error while generating text: $t")
                emitter.completeWithError(t)
            },
            authContext = authContext
        )

        // Einheitliches Stop-Handling
        val stop = {
            handle!!.cancel()
            LOG.info("SSE stopped (client disconnected/timeout/error)")
        }
        // These callbacks are registered after handle is set, so the !! in stop finds a value.
        emitter.onTimeout { stop.invoke() }
        emitter.onError {stop.invoke()}

        return emitter
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(AiAssistantController::class.java)
    }

}
