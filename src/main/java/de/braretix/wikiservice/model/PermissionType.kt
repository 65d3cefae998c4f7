/*
 * Three permission levels: reader, writer and manager.
 */
package de.braretix.wikiservice.model

enum class PermissionType {
    READER,
    WRITER,
    MANAGER
}
