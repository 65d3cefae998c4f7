/*
 * Exposes article queries, mutations and per-field loaders to GraphQL, all backed by
 * ArticleApplicationService. Four Spring bean methods register loader factories, each under a
 * loader name and each calling a batch read on the service with the ids and the caller's
 * AuthContext. Field fetchers for versions, headings, wiki article lists, wiki counts and chapter
 * article lists look up those loaders by name from the request context and queue an id taken from
 * the source object. Top-level queries and the mutation fetchers instead call the service
 * directly, using arguments parsed from the environment and the context's AuthContext.
 */
package de.braretix.wikiservice.graphql.fetchers

import de.braretix.wikiservice.application.ArticleApplicationService
import de.braretix.wikiservice.application.model.ArticleDto
import de.braretix.wikiservice.application.model.ArticleHeadingDto
import de.braretix.wikiservice.application.model.ArticleVersionDto
import de.braretix.wikiservice.application.model.ArticleWithTitleDto
import de.braretix.wikiservice.application.model.ChapterDto
import de.braretix.wikiservice.application.model.WikiDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.graphql.AuthenticatedGraphQLContext
import de.braretix.wikiservice.graphql.dataloader.DataLoaderFactory
import de.braretix.wikiservice.graphql.dataloader.DataLoaderName
import de.braretix.wikiservice.graphql.generated.MutationCreateArticleArgs
import de.braretix.wikiservice.graphql.generated.MutationDeleteArticleArgs
import de.braretix.wikiservice.graphql.generated.MutationDeleteArticleEditingTokenArgs
import de.braretix.wikiservice.graphql.generated.MutationMoveArticleArgs
import de.braretix.wikiservice.graphql.generated.MutationUpdateArticleArgs
import de.braretix.wikiservice.graphql.generated.MutationUpdateArticleEditingTokenArgs
import de.braretix.wikiservice.graphql.generated.QueryArticleArgs
import de.braretix.wikiservice.graphql.generated.QueryArticleVersionArgs
import de.braretix.wikiservice.graphql.generated.QuerySubscribedArticlesArgs
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId
import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import org.dataloader.DataLoader
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component
import java.util.concurrent.CompletableFuture

@Component
class ArticleFetcher @Autowired constructor(private val articleApplicationService: ArticleApplicationService) {
    @Bean
    fun childArticlesByChapterParentsDataLoaderFactory(): DataLoaderFactory<ParentId, List<ArticleDto>> {
        // The whole list of parent ids, duplicates included, goes to readByParentIds; both
        // allByWiki and allByChapter feed keys into this one loader.
        return DataLoaderFactory(DataLoaderName.CHILD_ARTICLES_LOADER) { parentIds: List<ParentId>, authContext: AuthContext ->
            articleApplicationService.readByParentIds(parentIds, authContext)
        }
    }

    @Bean
    fun articleVersionsByArticleIdsDataLoaderFactory(): DataLoaderFactory<ArticleId, List<ArticleVersionDto>> {
        // Lets the versions field of many articles be collected into one readArticleVersions call
        // per dispatched batch.
        return DataLoaderFactory(DataLoaderName.ARTICLE_VERSIONS_LOADER) { articleIds: List<ArticleId>, authContext: AuthContext ->
            articleApplicationService.readArticleVersions(articleIds, authContext)
        }
    }

    @Bean
    fun headingsByArticleIdsDataLoaderFactory(): DataLoaderFactory<ArticleId, List<ArticleHeadingDto>> {
        // Same pattern as the versions loader, yielding a heading list per article id.
        return DataLoaderFactory(DataLoaderName.ARTICLE_HEADINGS_LOADER) { articleIds: List<ArticleId>, authContext: AuthContext ->
            articleApplicationService.readHeadings(articleIds, authContext)
        }
    }

    @Bean
    fun articleCountForWholeWikiDataLoaderFactory(): DataLoaderFactory<WikiId, Int> {
        // Keyed by wiki id with one Int per wiki; countArticlesForWikis receives every wiki id of
        // the batch at once.
        return DataLoaderFactory(DataLoaderName.WIKI_ARTICLE_COUNT_LOADER) { wikiIds: List<WikiId>, authContext: AuthContext ->
            articleApplicationService.countArticlesForWikis(wikiIds, authContext)
        }
    }

    /**
     * Top-level lookups call the service directly and return its result without a loader; the id
     * and preferDraft argument are forwarded as parsed.
     */
    val byId: DataFetcher<ArticleDto> =
        DataFetcher { env: DataFetchingEnvironment ->
            val args = QueryArticleArgs(env.arguments)
            val graphQLContext = env.getContext<AuthenticatedGraphQLContext>()
            articleApplicationService.read(args.id, args.preferDraft, graphQLContext.authContext)
        }

    /**
     * Looks up an article through one of its version ids rather than through the article id.
     */
    val byVersionId: DataFetcher<ArticleDto> =
        DataFetcher { env: DataFetchingEnvironment ->
            val args = QueryArticleVersionArgs(env.arguments)
            val graphQLContext = env.getContext<AuthenticatedGraphQLContext>()
            articleApplicationService.readArticleByVersionId(args.id, graphQLContext.authContext)
        }

    /**
     * Paging is left to the service: page and size are forwarded as parsed from the arguments.
     */
    val subscribedArticles: DataFetcher<List<ArticleWithTitleDto>> =
        DataFetcher { env: DataFetchingEnvironment ->
            val args = QuerySubscribedArticlesArgs(env.arguments)
            val graphQLContext = env.getContext<AuthenticatedGraphQLContext>()
            articleApplicationService.readSubscribedArticles(
                args.page, args.size, graphQLContext.authContext
            )
        }

    /**
     * Field fetchers from here on need a parent source object of the stated DTO type and return
     * the loader's pending future, which completes when the batch is dispatched.
     */
    val articleVersionsByArticleId: DataFetcher<CompletableFuture<List<ArticleVersionDto>>> =
        DataFetcher { env: DataFetchingEnvironment ->
            val graphQLContext = env.getContext<AuthenticatedGraphQLContext>()
            val dataLoader: DataLoader<ArticleId, List<ArticleVersionDto>> =
                graphQLContext.getDataLoader(DataLoaderName.ARTICLE_VERSIONS_LOADER)
            // The source is the ArticleDto whose versions field is being resolved, and its id is
            // the batch key.
            val article = env.getSource<ArticleDto>()
            dataLoader.load(article.id)
        }

    val headingsByArticleId: DataFetcher<CompletableFuture<List<ArticleHeadingDto>>> =
        DataFetcher { env: DataFetchingEnvironment ->
            val graphQLContext = env.getContext<AuthenticatedGraphQLContext>()
            val dataLoader: DataLoader<ArticleId, List<ArticleHeadingDto>> =
                graphQLContext.getDataLoader(DataLoaderName.ARTICLE_HEADINGS_LOADER)
            // Keyed by article id like the versions field, but queued on the separate headings
            // loader.
            val article = env.getSource<ArticleDto>()
            dataLoader.load(article.id)
        }

    val allByWiki: DataFetcher<CompletableFuture<List<ArticleDto>>> =
        DataFetcher { env: DataFetchingEnvironment ->
            val graphQLContext = env.getContext<AuthenticatedGraphQLContext>()
            // The wiki id is queued on the child-articles loader, the same one allByChapter uses,
            // so wiki ids and chapter ids share one readByParentIds batch.
            val dataLoader: DataLoader<WikiId, List<ArticleDto>> =
                graphQLContext.getDataLoader(DataLoaderName.CHILD_ARTICLES_LOADER)
            val wiki = env.getSource<WikiDto>()
            dataLoader.load(wiki.id)
        }

    val countByWiki: DataFetcher<CompletableFuture<Int>> =
        DataFetcher { env: DataFetchingEnvironment ->
            val graphQLContext = env.getContext<AuthenticatedGraphQLContext>()
            // Resolves to the Int count for the source wiki, as produced by the count loader.
            val dataLoader: DataLoader<WikiId, Int> =
                graphQLContext.getDataLoader(DataLoaderName.WIKI_ARTICLE_COUNT_LOADER)
            val wiki = env.getSource<WikiDto>()
            dataLoader.load(wiki.id)
        }

    val allByChapter: DataFetcher<CompletableFuture<List<ArticleDto>>> =
        DataFetcher { env: DataFetchingEnvironment ->
            val graphQLContext = env.getContext<AuthenticatedGraphQLContext>()
            val dataLoader: DataLoader<ParentId, List<ArticleDto>> =
                graphQLContext.getDataLoader(DataLoaderName.CHILD_ARTICLES_LOADER)
            // The chapter's own id, not its parentId, is the key given to the loader.
            val chapter = env.getSource<ChapterDto>()
            dataLoader.load(chapter.id)
        }

    /**
     * Mutations are built by functions that return a new DataFetcher on each call rather than
     * being held in fields; each one passes its parsed arguments and the AuthContext to the
     * matching service method and returns the resulting ArticleDto.
     */
    fun create(): DataFetcher<ArticleDto> {
        return DataFetcher { env: DataFetchingEnvironment ->
            val args = MutationCreateArticleArgs(env.arguments)
            val graphQLContext = env.getContext<AuthenticatedGraphQLContext>()
            articleApplicationService.create(
                args.article, graphQLContext.authContext
            )
        }
    }

    fun update(): DataFetcher<ArticleDto> {
        return DataFetcher { env: DataFetchingEnvironment ->
            val args = MutationUpdateArticleArgs(env.arguments)
            val graphQLContext = env.getContext<AuthenticatedGraphQLContext>()
            articleApplicationService.update(
                args.id, args.article, graphQLContext.authContext
            )
        }
    }

    /**
     * Moves the article given by id under args.toParent, and the service result becomes the field
     * value.
     */
    fun move(): DataFetcher<ArticleDto> {
        return DataFetcher { env: DataFetchingEnvironment ->
            val args = MutationMoveArticleArgs(env.arguments)
            val graphQLContext = env.getContext<AuthenticatedGraphQLContext>()
            articleApplicationService.move(
                args.id, args.toParent, graphQLContext.authContext
            )
        }
    }

    /**
     * The field still returns an ArticleDto, the one the service returns for the deleted id.
     */
    fun delete(): DataFetcher<ArticleDto> {
        return DataFetcher { env: DataFetchingEnvironment ->
            val args = MutationDeleteArticleArgs(env.arguments)
            val graphQLContext = env.getContext<AuthenticatedGraphQLContext>()
            articleApplicationService.delete(
                args.id, graphQLContext.authContext
            )
        }
    }

    /**
     * Editing-token mutations return only the Boolean the service reports, not an article.
     */
    fun updateEditingToken(): DataFetcher<Boolean> = DataFetcher { env: DataFetchingEnvironment ->
        val args = MutationUpdateArticleEditingTokenArgs(env.arguments)
        val graphQLContext = env.getContext<AuthenticatedGraphQLContext>()
        articleApplicationService.updateEditingToken(
            args.id, graphQLContext.authContext
        )
    }

    /**
     * Counterpart of updateEditingToken, forwarding the same article id and AuthContext to
     * deleteEditingToken.
     */
    fun deleteEditingToken(): DataFetcher<Boolean> = DataFetcher { env: DataFetchingEnvironment ->
        val args = MutationDeleteArticleEditingTokenArgs(env.arguments)
        val graphQLContext = env.getContext<AuthenticatedGraphQLContext>()
        articleApplicationService.deleteEditingToken(
            args.id, graphQLContext.authContext
        )
    }
}
