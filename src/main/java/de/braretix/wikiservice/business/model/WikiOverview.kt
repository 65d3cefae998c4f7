package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.persistence.model.DbWikiOverview

/**
 * A profile's settings for the wiki overview.
 */
data class WikiOverview(
    val id: ProfileId,
    val sort: DbWikiOverview.Companion.Sort,
    val direction: DbWikiOverview.Companion.Direction,
    val display: DbWikiOverview.Companion.Display,
)
