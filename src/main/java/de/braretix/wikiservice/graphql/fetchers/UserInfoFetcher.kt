/*
 * Answers three per-wiki permission questions for the current user: whether they manage a wiki,
 * whether they may write to it and whether they may read article version history. Each field
 * fetcher takes the wiki from the GraphQL local context, not from the source, and queues the
 * wiki's id on a request-scoped data loader looked up by name. A matching factory bean supplies
 * the batch function that asks the application service about all queued wiki ids at once. The
 * manager and writer checks pass only the user from the auth context, while the version-history
 * check passes the whole auth context.
 */
package de.braretix.wikiservice.graphql.fetchers

import de.braretix.wikiservice.application.UserInfoApplicationService
import de.braretix.wikiservice.application.model.WikiDto
import de.braretix.wikiservice.graphql.AuthenticatedGraphQLContext
import de.braretix.wikiservice.graphql.dataloader.DataLoaderFactory
import de.braretix.wikiservice.graphql.dataloader.DataLoaderName
import de.braretix.wikiservice.model.WikiId
import graphql.schema.DataFetcher
import java.util.concurrent.CompletableFuture
import org.dataloader.DataLoader
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
class UserInfoFetcher @Autowired constructor(private val userInfoApplicationService: UserInfoApplicationService) {

    val isManager = DataFetcher<CompletableFuture<Boolean>> { data ->
        val ctx: AuthenticatedGraphQLContext = data.getContext()
        val dataLoader: DataLoader<WikiId, Boolean> = ctx.getDataLoader(DataLoaderName.IS_MANAGER_LOADER)
        // This needs a parent fetcher to have put a WikiDto into the local context; if it is
        // absent or of another type, reading id here throws instead of queuing a key.
        val wikiId = data.getLocalContext<WikiDto>().id
        // Repeated wiki ids within one request are merged by the loader's cache, so a wiki asked
        // about twice reaches the batch only once.
        dataLoader.load(wikiId)
    }

    val isWriter = DataFetcher<CompletableFuture<Boolean>> { data ->
        val ctx: AuthenticatedGraphQLContext = data.getContext()
        val dataLoader: DataLoader<WikiId, Boolean> = ctx.getDataLoader(DataLoaderName.IS_WRITER_LOADER)
        val wikiId = data.getLocalContext<WikiDto>().id
        dataLoader.load(wikiId)
    }

    val mayReadArticleVersionHistory = DataFetcher<CompletableFuture<Boolean>> { data ->
        val ctx: AuthenticatedGraphQLContext = data.getContext()
        val dataLoader: DataLoader<WikiId, Boolean> = ctx.getDataLoader(DataLoaderName.MAY_READ_ARTICLE_VERSION_HISTORY)
        val wikiId = data.getLocalContext<WikiDto>().id
        dataLoader.load(wikiId)
    }

    /**
     * Each factory pairs one loader name with one batch call; these names must match the ones the
     * three fetchers above look up, or their loads go to a different loader.
     */
    @Bean
    fun isManagerDataLoaderFactory(): DataLoaderFactory<WikiId, Boolean> {
        return DataLoaderFactory(DataLoaderName.IS_MANAGER_LOADER) { wikiIds, authContext ->
            userInfoApplicationService.isManager(wikiIds, authContext.user)
        }
    }

    @Bean
    fun isWriterDataLoaderFactory(): DataLoaderFactory<WikiId, Boolean> {
        return DataLoaderFactory(DataLoaderName.IS_WRITER_LOADER) { wikiIds, authContext ->
            userInfoApplicationService.isWriter(wikiIds, authContext.user)
        }
    }

    @Bean
    fun mayReadArticleVersionHistoryDataLoaderFactory(): DataLoaderFactory<WikiId, Boolean> {
        return DataLoaderFactory(DataLoaderName.MAY_READ_ARTICLE_VERSION_HISTORY) { wikiIds, authContext ->
            userInfoApplicationService.mayReadArticleVersionHistory(wikiIds, authContext)
        }
    }
}
