/*
 * Error codes that clients receive in the "code" extension.
 */
package de.braretix.wikiservice.graphql.error

enum class CustomGraphQLErrorCode {
    NOT_FOUND,
    NOT_ALLOWED,
    FAULTY_ARTICLE_HEADINGS
}
