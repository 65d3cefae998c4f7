package de.braretix.wikiservice.authorization.model

/**
 * What a user wants to do with a wiki; the assignment types READER, WRITER and MANAGER grant them.
 */
enum class PermissionAction {
    READ,
    WRITE,
    MANAGE,
}
