/*
 * Migration states: pending, migrated or failed; no transitions are enforced here.
 */
package de.braretix.wikiservice.model

enum class MigrationStatus {
    PENDING,
    MIGRATED,
    FAILED
}
