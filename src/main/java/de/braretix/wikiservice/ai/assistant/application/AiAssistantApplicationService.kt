/*
 * Passes an AI text-generation request from the application layer to the business service, taking
 * the tenant from the caller's auth context and handing the stream callbacks and the returned
 * cancel handle through unchanged.
 */
package de.braretix.wikiservice.ai.assistant.application

import de.braretix.wikiservice.ai.assistant.business.AiAssistantService
import de.braretix.wikiservice.ai.assistant.business.AiAssistantService.StreamHandle
import de.braretix.wikiservice.authorization.AuthContext
import org.springframework.stereotype.Service

@Service
class AiAssistantApplicationService(private val aiAssistantService: AiAssistantService) {
    fun generateText(
        instruction: String,
        text: String?,
        onToken: (String) -> Unit,
        onComplete: () -> Unit,
        onError: (Throwable) -> Unit,
        authContext: AuthContext,
    ): StreamHandle =
        aiAssistantService.generateText(instruction, text, authContext.tenantId, onToken, onComplete, onError)
}
