/*
 * Turns three LLM-related exceptions from the AI assistant controller into JSON error bodies, each
 * with its own HTTP status: bad credentials give 422, rate limiting gives 429 and upstream
 * failures give 502. Each handler sets the servlet response content type. It then wraps the
 * exception's message in the shared ErrorResponse type from ExceptionHandlerConfiguration, so
 * clients get the same body shape as for every other error.
 */
package de.braretix.wikiservice.config

import de.braretix.wikiservice.ai.assistant.controller.AiAssistantController
import de.braretix.wikiservice.exception.BadGatewayException
import de.braretix.wikiservice.exception.BadLlmCredentials
import de.braretix.wikiservice.exception.RateLimitException
import jakarta.servlet.http.HttpServletResponse
import org.springframework.core.Ordered
import org.springframework.core.annotation.Order
import org.springframework.http.HttpStatus
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.ResponseBody
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.bind.annotation.RestControllerAdvice

/**
 * Scoped to AiAssistantController only, so these mappings never apply to other controllers and the
 * LLM exceptions keep their specific status there instead of reaching the global catch-all; the
 * highest precedence makes Spring consult it before ExceptionHandlerConfiguration.
 */
@Order(Ordered.HIGHEST_PRECEDENCE)
@RestControllerAdvice(assignableTypes = [AiAssistantController::class])
internal class AiAssistantExceptionHandlerConfiguration {

    /**
     * Responds with 422, which keeps this case apart from UnauthorizedException; the global advice
     * maps that one to 401.
     */
    @ExceptionHandler(BadLlmCredentials::class)
    @ResponseBody
    @ResponseStatus(HttpStatus.UNPROCESSABLE_CONTENT)
    fun handleBadLlmCredentialsException(
        e: BadLlmCredentials,
        response: HttpServletResponse,
    ): ExceptionHandlerConfiguration.ErrorResponse {
        // Set on the raw servlet response before the body is written, the same step every handler
        // here and in the global advice takes.
        response.contentType = "application/json"

        // The message is passed through unchanged and may be null, which ErrorResponse allows.
        return ExceptionHandlerConfiguration.ErrorResponse(e.message)
    }

    @ExceptionHandler(RateLimitException::class)
    @ResponseBody
    @ResponseStatus(HttpStatus.TOO_MANY_REQUESTS)
    fun handleRateLimitException(
        e: RateLimitException,
        response: HttpServletResponse,
    ): ExceptionHandlerConfiguration.ErrorResponse {
        response.contentType = "application/json"

        return ExceptionHandlerConfiguration.ErrorResponse(e.message)
    }

    @ExceptionHandler(BadGatewayException::class)
    @ResponseBody
    @ResponseStatus(HttpStatus.BAD_GATEWAY)
    fun handleBadGatewayException(
        e: BadGatewayException,
        response: HttpServletResponse,
    ): ExceptionHandlerConfiguration.ErrorResponse {
        response.contentType = "application/json"

        return ExceptionHandlerConfiguration.ErrorResponse(e.message)
    }
}
