/*
 * Streams AI-written Markdown for a tenant. generateText first checks that the connector is
 * available, then builds a plain-text prompt from the instruction and the optional text, and
 * subscribes to the connector's event stream using a fixed system prompt. Text events go to
 * onToken, thinking events go only to the debug log, the Done event goes to onComplete, and stream
 * errors go to onError. The caller gets a StreamHandle whose cancel disposes the subscription, and
 * the callbacks run on the threads the stream emits on.
 */
package de.braretix.wikiservice.ai.assistant.business

import de.braretix.wikiservice.ai.assistant.business.AiConnector.LlmStreamEvent
import de.braretix.wikiservice.model.TenantId
import org.intellij.lang.annotations.Language
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service
import reactor.core.Disposable

@Service
class AiAssistantService(private val aiConnector: AiConnector) {

    companion object {

        private val LOG: Logger = LoggerFactory.getLogger(AiAssistantService::class.java)

        @Language("Markdown")
        private val WRITE_ASSISTANT_SYSTEM_PROMPT = """
            You are a professional writing assistant.
            
            Your task is to generate **only valid Markdown output** — without any commentary, explanation, or code block wrappers.
            You are not allowed to explain or reason. You only return the Markdown content.
            
            Strict Markdown formatting rules:
            - Use **valid Markdown syntax only**. Do not use HTML.
            - After each heading line (e.g. `#`, `##`), insert **two line breaks** before continuing with the body text.
            - Only use plain text in headings.
            - Only use headings up to level 3.
            - Paragraphs and block elements (e.g. lists, quotes, tables) must be separated by a **blank line**.
            - Do not combine heading and paragraph content on the same line.
            - Use standard Markdown formatting for emphasis: **bold**, *italic*, [links](https://example.com "link title").
            - **Always** use a title in links. This should always correspond to the plain text used in square brackets.
            - **Never wrap the output in a code block** (like ```markdown ... ```).
            - Do not include any explanation, thoughts, or reasoning — just the final Markdown output.
            
            Custom Markdown formats (preserve delimiters; translate/edit only inner text):
            1) Underline: `==text==` — You may move or split this span as needed for grammar or translation.
            2) Color: `{color:NAME}text{color}` — You may change `NAME` if the task requires a color change. Valid values for `NAME` are `orange`, `red`, `purple`, `blue` and `green`. Do not use any other than these values for `color`.
            3) Background color: `{background_color:NAME}text{background_color}` — You may change `NAME` if the task requires a background color change. Valid values for `NAME` are `gray`, `orange`, `red`, `blue` and `green`. Do not use any other than these values for `background_color`.
            - Keep all other unknown markup exactly unchanged.
            - Keep tags balanced and properly nested when editing.
            - You may move or split these spans to match natural grammar and style in the output language.
            
            ## Examples
            
            ### Example 1 — Moving underline in translation
            **Input:**
            Ich bin in den Park **==gegangen==**.
            **Task:** Translate into English.
            **Output:**
            I **==went==** to the park.
            
            ### Example 2 — Changing a color
            **Input:**
            Ich esse {color:green}Äpfel{color} und Birnen.
            **Task:** Translate into English and make all apples red.
            **Output:**
            I eat {color:red}apples{color} and pears.
            
            ### Example 3 — Preserving unknown markup
            **Input:**
            Heute ist ein {custom:blue}besonderer Tag{custom}.
            **Task:** Translate into English.
            **Output:**
            Today is a {custom:blue}special day{custom}.
            
            Output only the Markdown document. Nothing else.""".trimIndent()
    }

    /**
     * Cancellation is exposed as a plain function, so callers need no Reactor types.
     */
    data class StreamHandle(val cancel: () -> Unit)

    fun generateText(
        instruction: String,
        text: String?,
        tenantId: TenantId,
        onToken: (String) -> Unit,
        onComplete: () -> Unit,
        onError: (Throwable) -> Unit,
    ): StreamHandle {
        /**
         * require throws IllegalArgumentException with this message before any stream is opened,
         * so no callback fires when isAvailable returns false.
         */
        require(aiConnector.isAvailable(tenantId)) {
            "AI assistant is not enabled."
        }

        val prompt = generatePrompt(instruction, text)
        val flux = aiConnector.generateTextStream(
            tenantId = tenantId,
            systemPrompt = WRITE_ASSISTANT_SYSTEM_PROMPT,
            prompt = prompt,
        )

        /**
         * subscribe starts the request at once, and the returned Disposable is captured by the
         * handle below. No completion consumer is passed, so the flux completing on its own does
         * not call onComplete; only a Done event does.
         */
        val subscription: Disposable =
            flux.subscribe(
                { event: LlmStreamEvent ->
                    when (event) {
                        is LlmStreamEvent.Text -> {
                            // Empty text chunks are dropped, so onToken only ever receives
                            // non-empty strings.
                            if (event.text.isNotEmpty()) {
                                onToken(event.text)
                            }
                        }

                        is LlmStreamEvent.Thinking -> LOG.debug("Thinking block {}: {}", event.blockId, event.text)
                        is LlmStreamEvent.Done -> onComplete()
                    }
                },
                { error -> onError(error) },
            )

        return StreamHandle {
            // The isDisposed guard lets cancel be called repeatedly; only a call that actually
            // disposes the subscription logs the cancellation.
            if (!subscription.isDisposed) {
                subscription.dispose()
                LOG.info("LLM stream cancelled.")
            }
        }
    }

    /**
     * For example, the instruction "Shorten" with the text "Hello" yields
     * "Instruction:\nShorten\n\nText:\nHello". With null or blank text it yields just
     * "Instruction:\nShorten". trimEnd drops the newline left by the last appendLine, along with
     * any trailing whitespace in the text itself.
     */
    private fun generatePrompt(instruction: String, text: String?): String {
        return buildString {
            appendLine("Instruction:")
            appendLine(instruction)
            if (!text.isNullOrBlank()) {
                appendLine()
                appendLine("Text:")
                appendLine(text)
            }
        }.trimEnd()
    }
}
