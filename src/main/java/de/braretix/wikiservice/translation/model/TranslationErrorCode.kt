/*
 * Categories of failure that a translation provider can report.
 */
package de.braretix.wikiservice.translation.model

enum class TranslationErrorCode {
    QUOTA_EXCEEDED,
    TOO_MANY_REQUESTS,
    PROVIDER_UNAVAILABLE,
    AUTHORIZATION_FAILED,
    PAYLOAD_TOO_LARGE,
    PROVIDER_INTERNAL_ERROR,
    UNKNOWN_ERROR,
}
