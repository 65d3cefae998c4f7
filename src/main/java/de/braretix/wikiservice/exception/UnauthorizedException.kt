/*
 * ApiMessageException subclass that carries only the caller's message; it adds no fields.
 */
package de.braretix.wikiservice.exception

class UnauthorizedException(message: String) : ApiMessageException(message)
