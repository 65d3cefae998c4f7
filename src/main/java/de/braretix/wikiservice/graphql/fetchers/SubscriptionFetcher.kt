/*
 * Resolves GraphQL subscription fields for wikis, chapters and articles, and handles the mutation
 * that turns a subscription on or off. Wiki subscriptions go through a request-scoped data loader,
 * so lookups for many wiki parents in one response become one batched call to the application
 * service. Chapter and article subscriptions are read one parent at a time. The batch function
 * behind that loader is exposed as a Spring bean under the same loader name that byWikiIds fetches
 * from the context, so those two names have to stay equal.
 */
package de.braretix.wikiservice.graphql.fetchers

import de.braretix.wikiservice.application.SubscriptionApplicationService
import de.braretix.wikiservice.application.model.ArticleDto
import de.braretix.wikiservice.application.model.ArticleWithTitleDto
import de.braretix.wikiservice.application.model.ChapterDto
import de.braretix.wikiservice.application.model.SubscriptionDto
import de.braretix.wikiservice.application.model.WikiDto
import de.braretix.wikiservice.graphql.AuthenticatedGraphQLContext
import de.braretix.wikiservice.graphql.dataloader.DataLoaderFactory
import de.braretix.wikiservice.graphql.dataloader.DataLoaderName
import de.braretix.wikiservice.graphql.generated.MutationSetSubscriptionArgs
import de.braretix.wikiservice.model.WikiId
import graphql.schema.DataFetcher
import java.util.concurrent.CompletableFuture
import javax.annotation.ParametersAreNonnullByDefault
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
@ParametersAreNonnullByDefault
class SubscriptionFetcher @Autowired constructor(
        private val subscriptionApplicationService: SubscriptionApplicationService
) {

    /**
     * This returns a future, not a value: load only queues the wiki id. The DataLoader library
     * completes the future when the loader is dispatched, and it then hands the ids from all
     * queued WikiDto parents together to the batch function in
     * subscriptionsByWikiDataLoaderFactory.
     */
    val byWikiIds = DataFetcher<CompletableFuture<SubscriptionDto>> { env ->
        val context: AuthenticatedGraphQLContext = env.getContext()
        val dataLoader = context.getDataLoader<WikiId, SubscriptionDto>(DataLoaderName.SUBSCRIPTION_LOADER)
        // The source is the parent object of this field, so this fetcher only fits where the
        // schema attaches it under a wiki type; any other parent fails this cast.
        val wiki: WikiDto = env.getSource()
        dataLoader.load(wiki.id)
    }

    val byChapterId = DataFetcher<SubscriptionDto> { env ->
        val context: AuthenticatedGraphQLContext = env.getContext()
        val chapter = env.getSource<ChapterDto>()
        // Unlike byWikiIds, this reads directly, so a list of N chapters makes N separate service
        // calls.
        subscriptionApplicationService.read(chapter.id, context.authContext)
    }

    val byArticleId = DataFetcher<SubscriptionDto> { env ->
        val context: AuthenticatedGraphQLContext = env.getContext()
        val article = env.getSource<ArticleDto>()
        subscriptionApplicationService.read(article.id, context.authContext)
    }

    /**
     * Same lookup as byArticleId, for parents that are ArticleWithTitleDto rather than ArticleDto.
     */
    val byArticleWithTitleId = DataFetcher<SubscriptionDto> { env ->
        val context: AuthenticatedGraphQLContext = env.getContext()
        val article = env.getSource<ArticleWithTitleDto>()
        subscriptionApplicationService.read(article.id, context.authContext)
    }

    /**
     * The declared result is nullable, so the mutation can answer null when setSubscription
     * returns no subscription; itemId and isSubscribed come from the raw argument map through the
     * generated wrapper.
     */
    val setSubscription = DataFetcher<SubscriptionDto?> { data ->
        val ctx: AuthenticatedGraphQLContext = data.getContext()
        val args = MutationSetSubscriptionArgs(data.arguments)
        subscriptionApplicationService.setSubscription(args.itemId, args.isSubscribed, ctx.authContext)
    }

    @Bean
    fun subscriptionsByWikiDataLoaderFactory(): DataLoaderFactory<WikiId, SubscriptionDto> {
        // The lambda receives every wiki id queued in one dispatch, together with the auth
        // context, and answers them all with a single read; the name and key type must match what
        // byWikiIds requests.
        return DataLoaderFactory(DataLoaderName.SUBSCRIPTION_LOADER,
                { wikiIds, authCtx -> subscriptionApplicationService.read(wikiIds, authCtx) }
        )
    }
}
