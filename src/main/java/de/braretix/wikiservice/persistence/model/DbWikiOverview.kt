package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.business.model.WikiOverview
import de.braretix.wikiservice.model.ProfileId
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table

/**
 * Per-profile overview settings keyed by the profile id. Enums are stored by name, so renaming a
 * constant breaks existing rows, while reordering does not. A new row defaults to SUBSCRIBED,
 * DESCENDING and GRID.
 */
@Entity
@Table(name = "WikiOverview")
data class DbWikiOverview(
        @Id var id: Long,
        @Enumerated(EnumType.STRING) val sort: Sort = Sort.SUBSCRIBED,
        @Enumerated(EnumType.STRING) val direction: Direction = Direction.DESCENDING,
        @Enumerated(EnumType.STRING) val display: Display = Display.GRID,
) : AuditModel() {
    companion object {
        /**
         * WikiOverview uses these directly, and the GraphQL enums repeat the same constant names.
         */
        enum class Sort {
            SUBSCRIBED, TITLE, UPDATED
        }

        enum class Direction {
            ASCENDING, DESCENDING
        }

        enum class Display {
            GRID, TABLE
        }

        /**
         * Drops createdAt and updatedAt, since WikiOverview has no timestamps.
         */
        fun DbWikiOverview.toWikiOverview() = WikiOverview(ProfileId(id), sort, direction, display)

        /**
         * Timestamps are not copied back; the auditing listener fills them on save.
         */
        fun WikiOverview.toDbWikiOverview() = DbWikiOverview(id.id, sort, direction, display)
    }
}
