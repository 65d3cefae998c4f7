/*
 * Reads and writes a user's wiki overview settings (sort key, direction, display) by delegating to
 * WikiOverviewService, returning either the business WikiOverview or a WikiOverviewConfigDto built
 * by toDto. Each write targets the user taken from the AuthContext.
 */
package de.braretix.wikiservice.application

import de.braretix.wikiservice.application.model.WikiOverviewConfigDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.business.WikiOverviewService
import de.braretix.wikiservice.business.model.WikiOverview
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.persistence.model.DbWikiOverview
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class WikiOverviewApplicationService @Autowired constructor(
    private val wikiOverviewService: WikiOverviewService,
) {
    /**
     * Looks up by the given profileId rather than by an AuthContext user.
     */
    fun getWikiOverviewConfig(profileId: ProfileId) =
        WikiOverviewConfigDto.toDto(wikiOverviewService.getWikiOverview(profileId))

    /**
     * Saves the settings for authContext.user and converts the result returned by the service into
     * a DTO.
     */
    fun setWikiOverviewConfig(
        key: DbWikiOverview.Companion.Sort,
        direction: DbWikiOverview.Companion.Direction,
        display: DbWikiOverview.Companion.Display,
        authContext: AuthContext,
    ) = WikiOverviewConfigDto.toDto(
        wikiOverviewService.setWikiOverview(authContext.user, key, direction, display),
    )

    fun getWikiOverview(authContext: AuthContext): WikiOverview = wikiOverviewService.getWikiOverview(authContext.user)

    /**
     * Performs the same write as setWikiOverviewConfig, but takes authContext first and returns
     * the WikiOverview without converting it.
     */
    fun setWikiOverview(
        authContext: AuthContext,
        sort: DbWikiOverview.Companion.Sort,
        direction: DbWikiOverview.Companion.Direction,
        display: DbWikiOverview.Companion.Display,
    ): WikiOverview = wikiOverviewService.setWikiOverview(authContext.user, sort, direction, display)
}
