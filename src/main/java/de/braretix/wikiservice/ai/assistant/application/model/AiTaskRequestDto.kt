package de.braretix.wikiservice.ai.assistant.application.model

/**
 * Body of POST /api/ai/generateText; text is the optional input the instruction works on.
 */
data class AiTaskRequestDto(
    val instruction: String,
    val text: String?,
)
