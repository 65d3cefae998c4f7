/*
 * Serves per-user settings: whether the caller may create a wiki, and the stored layout of their
 * wiki overview, which can be read and replaced. Each fetcher takes the authenticated context from
 * the environment. The setter first translates the three GraphQL enums into the persistence
 * model's enums. It then hands them to the overview service together with that context.
 */
package de.braretix.wikiservice.graphql.fetchers

import de.braretix.wikiservice.application.GlobalUserInfoApplicationService
import de.braretix.wikiservice.application.WikiOverviewApplicationService
import de.braretix.wikiservice.business.model.WikiOverview
import de.braretix.wikiservice.graphql.AuthenticatedGraphQLContext
import de.braretix.wikiservice.graphql.generated.MutationSetWikiOverviewArgs
import de.braretix.wikiservice.graphql.generated.WikiOverviewDirection
import de.braretix.wikiservice.graphql.generated.WikiOverviewDisplay
import de.braretix.wikiservice.graphql.generated.WikiOverviewSort
import de.braretix.wikiservice.persistence.model.DbWikiOverview

import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class GlobalUserInfoFetcher
@Autowired
constructor(
    private val globalUserInfoApplicationService: GlobalUserInfoApplicationService,
    private val wikiOverviewApplicationService: WikiOverviewApplicationService,
) {

    // Unlike the other fetchers, this one passes on only the tenant id and the user, not the whole
    // auth context.
    val mayCreateWiki: DataFetcher<Boolean> = DataFetcher { data: DataFetchingEnvironment ->
        val ctx = data.getContext<AuthenticatedGraphQLContext>()
        globalUserInfoApplicationService.mayCreateWiki(ctx.authContext.tenantId, ctx.authContext.user)
    }

    val wikiOverview: DataFetcher<WikiOverview> = DataFetcher { data: DataFetchingEnvironment ->
        val ctx = data.getContext<AuthenticatedGraphQLContext>()
        wikiOverviewApplicationService.getWikiOverview(ctx.authContext)
    }

    fun setWikiOverview(): DataFetcher<WikiOverview?> = DataFetcher { env: DataFetchingEnvironment ->
        val args: MutationSetWikiOverviewArgs = MutationSetWikiOverviewArgs(env.arguments)
        // Each when is used as an expression, so it must cover every generated enum value, and a
        // value added to the schema stops this from compiling until a matching branch is added.
        // For example, sort TITLE, direction DESCENDING and display GRID are stored as Sort.TITLE,
        // Direction.DESCENDING and Display.GRID.
        val sort = when (args.sort) {
            WikiOverviewSort.SUBSCRIBED -> DbWikiOverview.Companion.Sort.SUBSCRIBED
            WikiOverviewSort.TITLE -> DbWikiOverview.Companion.Sort.TITLE
            WikiOverviewSort.UPDATED -> DbWikiOverview.Companion.Sort.UPDATED
        }
        val direction = when (args.direction) {
            WikiOverviewDirection.ASCENDING -> DbWikiOverview.Companion.Direction.ASCENDING
            WikiOverviewDirection.DESCENDING -> DbWikiOverview.Companion.Direction.DESCENDING
        }
        val display = when (args.display) {
            WikiOverviewDisplay.GRID -> DbWikiOverview.Companion.Display.GRID
            WikiOverviewDisplay.TABLE -> DbWikiOverview.Companion.Display.TABLE
        }
        wikiOverviewApplicationService.setWikiOverview(
            env.getContext<AuthenticatedGraphQLContext>().authContext,
            sort, direction, display)
    }
}
