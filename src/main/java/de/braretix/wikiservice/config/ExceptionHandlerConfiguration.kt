/*
 * Maps exceptions from every controller to HTTP statuses, with a JSON body that holds a single
 * message. Spring picks the handler whose declared exception type is nearest to the thrown one. So
 * the broad Exception handler only gets what no specific handler matches: it logs the cause and
 * answers 500 with a fixed text. The specific handlers pass the exception's own message to the
 * client and log nothing. For the AI assistant controller,
 * AiAssistantExceptionHandlerConfiguration is consulted first.
 */
package de.braretix.wikiservice.config

import de.braretix.wikiservice.business.exceptions.NoGranteeException
import de.braretix.wikiservice.business.exceptions.NotAllowedException
import de.braretix.wikiservice.business.exceptions.NotFoundException
import de.braretix.wikiservice.exception.BadRequestException
import de.braretix.wikiservice.exception.UnauthorizedException
import io.swagger.v3.oas.annotations.media.Schema
import jakarta.servlet.http.HttpServletResponse
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Configuration
import org.springframework.http.HttpStatus
import org.springframework.http.converter.HttpMessageConversionException
import org.springframework.orm.jpa.JpaObjectRetrievalFailureException
import org.springframework.web.bind.MethodArgumentNotValidException
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.ResponseBody
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.context.request.async.AsyncRequestNotUsableException
import org.springframework.web.method.annotation.MethodArgumentTypeMismatchException

@Configuration
@ControllerAdvice
internal class ExceptionHandlerConfiguration {

    /**
     * The client always gets DEFAULT_ERROR and never e.message, so internal details stay in the
     * log.
     */
    @ExceptionHandler(Exception::class)
    @ResponseBody
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    fun handleAllExceptions(e: Exception, response: HttpServletResponse): ErrorResponse {
        // AsyncRequestNotUsableExceptions are not logged
        if (e !is AsyncRequestNotUsableException) {
            LOG.error(DEFAULT_ERROR, e)
        }

        response.contentType = "application/json"

        return ErrorResponse(DEFAULT_ERROR)
    }

    @ExceptionHandler(BadRequestException::class)
    @ResponseBody
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    fun handleBadRequestException(e: BadRequestException, response: HttpServletResponse): ErrorResponse {
        response.contentType = "application/json"

        return ErrorResponse(e.message)
    }

    /**
     * Also maps JPA lookups of missing entities to 404, which is why the parameter is the common
     * Exception type.
     */
    @ExceptionHandler(NotFoundException::class, JpaObjectRetrievalFailureException::class)
    @ResponseBody
    @ResponseStatus(HttpStatus.NOT_FOUND)
    fun handleNotFoundException(e: Exception, response: HttpServletResponse): ErrorResponse {
        response.contentType = "application/json"

        return ErrorResponse(e.message)
    }

    @ExceptionHandler(NotAllowedException::class)
    @ResponseBody
    @ResponseStatus(HttpStatus.FORBIDDEN)
    fun handleNotAllowedException(e: NotAllowedException, response: HttpServletResponse): ErrorResponse {
        response.contentType = "application/json"

        return ErrorResponse(e.message)
    }

    /**
     * Because IllegalArgumentException is listed, one thrown anywhere during request handling,
     * including from a require check, becomes a 400 carrying its message rather than a 500.
     */
    @ExceptionHandler(
        MethodArgumentTypeMismatchException::class,
        HttpMessageConversionException::class,
        IllegalArgumentException::class,
        NoGranteeException::class,
        MethodArgumentNotValidException::class,
    )
    @ResponseBody
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    fun handleBadRequestExceptions(e: Exception, response: HttpServletResponse): ErrorResponse {
        response.contentType = "application/json"

        return ErrorResponse(e.message)
    }

    @ExceptionHandler(UnauthorizedException::class)
    @ResponseBody
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    fun handleUnauthorizedException(e: UnauthorizedException, response: HttpServletResponse): ErrorResponse {
        response.contentType = "application/json"

        return ErrorResponse(e.message)
    }

    data class ErrorResponse(
        @field:Schema(required = true)
        val message: String?,
    )

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(ExceptionHandlerConfiguration::class.java)
        /**
         * Returned by the catch-all handler and also used as its log message.
         */
        private const val DEFAULT_ERROR = "An unexpected error occurred."
    }
}
