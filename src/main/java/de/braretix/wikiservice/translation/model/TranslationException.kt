/*
 * Unchecked exception for a failed translation; callers can branch on errorCode.
 */
package de.braretix.wikiservice.translation.model

class TranslationException(
    val errorCode: TranslationErrorCode,
    message: String?,
    cause: Throwable?,
) : RuntimeException(message, cause)
