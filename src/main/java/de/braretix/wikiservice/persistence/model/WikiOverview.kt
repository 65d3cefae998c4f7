package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.ProfileId
import jakarta.persistence.EmbeddedId
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated

/**
 * Per-profile overview settings keyed by ProfileId. Enums are stored by name, so renaming a
 * constant breaks existing rows, while reordering does not. A new row defaults to SUBSCRIBED,
 * DESCENDING and GRID.
 */
@Entity
data class WikiOverview(
        @EmbeddedId var id: ProfileId,
        @Enumerated(EnumType.STRING) val sort: Sort = Sort.SUBSCRIBED,
        @Enumerated(EnumType.STRING) val direction: Direction = Direction.DESCENDING,
        @Enumerated(EnumType.STRING) val display: Display = Display.GRID,
) : AuditModel() {
    companion object {
        enum class Sort {
            SUBSCRIBED, TITLE, UPDATED
        }

        enum class Direction {
            ASCENDING, DESCENDING
        }

        enum class Display {
            GRID, TABLE
        }
    }
}
