/*
 * Declares a closed set of six constants, each with a fixed ordinal given by its order.
 */
package de.braretix.search.shared.model

enum class GlobalAdditionalFields {
    FILE_SIZE,
    MIME_TYPE,
    FILE_TYPE,
    IMAGE_URL,
    ACTIVE,
    BLOCKED
}
