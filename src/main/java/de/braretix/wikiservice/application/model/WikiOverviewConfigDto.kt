/*
 * Turns a business WikiOverview's sort, direction and display settings into this object; omitted
 * constructor arguments default to subscribed, ascending, grid.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.WikiOverview
import de.braretix.wikiservice.persistence.model.DbWikiOverview

/** Configuration of the wiki overview. */
data class WikiOverviewConfigDto(
    val key: DbWikiOverview.Companion.Sort = DbWikiOverview.Companion.Sort.SUBSCRIBED,
    val direction: DbWikiOverview.Companion.Direction = DbWikiOverview.Companion.Direction.ASCENDING,
    val display: DbWikiOverview.Companion.Display = DbWikiOverview.Companion.Display.GRID
) {
    companion object {
        /**
         * Delegates to the extension below; renamed on the JVM because both functions share one
         * signature.
         */
        @JvmName("toDtoOf")
        fun toDto(wikiOverview: WikiOverview) = wikiOverview.toDto()

        /**
         * Business field sort maps to key; its type must already be the persistence Sort enum,
         * since it is assigned without conversion.
         */
        fun WikiOverview.toDto() = WikiOverviewConfigDto(
            key = sort,
            direction = direction,
            display = display,
        )
    }
}
