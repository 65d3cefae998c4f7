/*
 * Base exception that pairs a message and optional cause with an optional error code.
 */
package de.braretix.wikiservice.exception

/**
 * Extends RuntimeException, so methods that throw it need not declare it.
 */
abstract class ApiMessageException(
    msg: String?,
    cause: Throwable? = null,
    val errorCode: String? = null,
) : RuntimeException(msg, cause)
