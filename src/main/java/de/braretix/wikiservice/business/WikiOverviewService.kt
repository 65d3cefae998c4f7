/*
 * Loads and stores each profile's overview settings, keyed by the raw profile id. Reading never
 * writes, so the defaults stay unstored until a set call.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.business.model.WikiOverview
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.persistence.WikiOverviewRepository
import de.braretix.wikiservice.persistence.model.DbWikiOverview
import de.braretix.wikiservice.persistence.model.DbWikiOverview.Companion.toDbWikiOverview
import de.braretix.wikiservice.persistence.model.DbWikiOverview.Companion.toWikiOverview
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * The overview settings of each profile; a profile that never set them gets the defaults.
 */
@Service
class WikiOverviewService(private val wikiOverviewRepository: WikiOverviewRepository) {

    /**
     * The fallback is a DbWikiOverview built with only the id, so its own defaults for sort,
     * direction and display apply, and nothing is saved.
     */
    fun getWikiOverview(profileId: ProfileId): WikiOverview =
        wikiOverviewRepository.findById(profileId.id).orElseGet { DbWikiOverview(profileId.id) }.toWikiOverview()

    /**
     * Saves all three settings at once, replacing any earlier ones, and returns the saved entity
     * converted back.
     */
    @Transactional
    fun setWikiOverview(
        profileId: ProfileId,
        sort: DbWikiOverview.Companion.Sort,
        direction: DbWikiOverview.Companion.Direction,
        display: DbWikiOverview.Companion.Display,
    ): WikiOverview =
        wikiOverviewRepository.save(WikiOverview(profileId, sort, direction, display).toDbWikiOverview()).toWikiOverview()
}
