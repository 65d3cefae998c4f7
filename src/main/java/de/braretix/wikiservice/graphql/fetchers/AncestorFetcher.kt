/*
 * Resolves the ancestor list of articles, titled articles and chapters through one shared batching
 * loader. A Spring bean method registers a loader factory under the ancestor loader name, and that
 * factory hands each batch of parent ids to the ancestor service. The three fetchers each read the
 * parent id from their source object and queue it on that loader, which they look up by the same
 * name from the request context.
 */
package de.braretix.wikiservice.graphql.fetchers

import de.braretix.wikiservice.application.AncestorApplicationService
import de.braretix.wikiservice.application.model.AncestorDto
import de.braretix.wikiservice.application.model.ArticleDto
import de.braretix.wikiservice.application.model.ArticleWithTitleDto
import de.braretix.wikiservice.application.model.ChapterDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.graphql.AuthenticatedGraphQLContext
import de.braretix.wikiservice.graphql.dataloader.DataLoaderFactory
import de.braretix.wikiservice.graphql.dataloader.DataLoaderName
import de.braretix.wikiservice.model.ParentId
import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import org.dataloader.DataLoader
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component
import java.util.concurrent.CompletableFuture

@Component
class AncestorFetcher @Autowired constructor(
    private val ancestorApplicationService: AncestorApplicationService
) {
    @Bean
    fun ancestorDataLoaderFactory(): DataLoaderFactory<ParentId, List<AncestorDto>> {
        // Each batch's ids become a set before the service call, so children sharing a parent, say
        // keys [p1, p1, p2], reach the service as {p1, p2}.
        return DataLoaderFactory(DataLoaderName.ANCESTOR_LOADER) { parentIds: List<ParentId>, authContext: AuthContext ->
            ancestorApplicationService.getAncestors(parentIds.toSet(), authContext)
        }
    }

    val byArticleId: DataFetcher<CompletableFuture<List<AncestorDto>>> =
        DataFetcher { env: DataFetchingEnvironment ->
            val parentId = env.getSource<ArticleDto>().parentId
            loadAncestorDtos(env, parentId)
        }

    val byArticleWithTitleId: DataFetcher<CompletableFuture<List<AncestorDto>>> =
        DataFetcher { env: DataFetchingEnvironment ->
            val parentId = env.getSource<ArticleWithTitleDto>().parentId
            loadAncestorDtos(env, parentId)
        }

    val byChapterId: DataFetcher<CompletableFuture<List<AncestorDto>>> =
        DataFetcher { env: DataFetchingEnvironment ->
            val parentId = env.getSource<ChapterDto>().parentId
            loadAncestorDtos(env, parentId)
        }

    private fun loadAncestorDtos(
        env: DataFetchingEnvironment,
        parentId: ParentId
    ): CompletableFuture<List<AncestorDto>> {
        // The context must be an AuthenticatedGraphQLContext holding a loader under
        // ANCESTOR_LOADER, the name the factory above registers.
        val graphQLContext = env.getContext<AuthenticatedGraphQLContext>()
        val dataLoader: DataLoader<ParentId, List<AncestorDto>> =
            graphQLContext.getDataLoader(DataLoaderName.ANCESTOR_LOADER)
        // load only queues the key and returns a pending future, which completes once the loader
        // dispatches its batch.
        return dataLoader.load(parentId)
    }
}
