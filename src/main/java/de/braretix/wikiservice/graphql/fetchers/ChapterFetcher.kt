/*
 * Resolves chapter fields in the GraphQL schema by turning each request's arguments and
 * authenticated context into calls on the chapter application service. Root queries and mutations
 * call the service directly and return its result. Nested fields on a chapter or wiki instead hand
 * the parent id to a request-scoped data loader, looked up by name from the context. The two bean
 * methods supply the batch functions behind those loaders, so a fetcher and its factory must use
 * the same DataLoaderName and key type. Every fetcher reads the context as an
 * AuthenticatedGraphQLContext and passes its auth context through on each call.
 */
package de.braretix.wikiservice.graphql.fetchers

import de.braretix.wikiservice.application.ChapterApplicationService
import de.braretix.wikiservice.application.model.ChapterDto
import de.braretix.wikiservice.application.model.WikiDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.graphql.AuthenticatedGraphQLContext
import de.braretix.wikiservice.graphql.dataloader.DataLoaderFactory
import de.braretix.wikiservice.graphql.dataloader.DataLoaderName
import de.braretix.wikiservice.graphql.generated.MutationCreateChapterArgs
import de.braretix.wikiservice.graphql.generated.MutationDeleteChapterArgs
import de.braretix.wikiservice.graphql.generated.MutationUpdateChapterArgs
import de.braretix.wikiservice.graphql.generated.QueryChapterArgs
import de.braretix.wikiservice.graphql.generated.QuerySubscribedChaptersArgs
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId

import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment

import java.util.concurrent.CompletableFuture

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
class ChapterFetcher
@Autowired
constructor(private val chapterApplicationService: ChapterApplicationService) {

    // Page and size are read from the query arguments and handed on unchanged, so all paging is
    // left to the service.
    val subscribedChapters: DataFetcher<List<ChapterDto>> =
        DataFetcher { env: DataFetchingEnvironment ->
            val args = QuerySubscribedChaptersArgs(env.arguments)
            val context = env.getContext<AuthenticatedGraphQLContext>()
            chapterApplicationService.readSubscribedChapters(
                args.page, args.size, context.authContext)
        }

    val byId: DataFetcher<ChapterDto?> =
        DataFetcher { env: DataFetchingEnvironment ->
            val args = QueryChapterArgs(env.arguments)
            val context = env.getContext<AuthenticatedGraphQLContext>()
            chapterApplicationService.read(args.id, context.authContext)
        }

    // Used where the parent object is a chapter: its sub-chapters are fetched through the loader
    // keyed by the chapter's own id, and the result is a future that completes when the loader
    // dispatches.
    val allByChapter: DataFetcher<CompletableFuture<List<ChapterDto>>> =
        DataFetcher { env: DataFetchingEnvironment ->
            val context = env.getContext<AuthenticatedGraphQLContext>()
            val dataLoader =
                context.getDataLoader<ParentId, List<ChapterDto>>(DataLoaderName.CHILD_CHAPTERS_LOADER)
            val chapter = env.getSource<ChapterDto>()
            dataLoader.load(chapter.id)
        }

    // Shares the child-chapter loader with allByChapter but is keyed by the wiki's id here, so the
    // top-level chapters of a wiki and the sub-chapters of a chapter go through one batch
    // function.
    val allByWiki: DataFetcher<CompletableFuture<List<ChapterDto>>> =
        DataFetcher { env: DataFetchingEnvironment ->
            val context = env.getContext<AuthenticatedGraphQLContext>()
            val dataLoader =
                context.getDataLoader<ParentId, List<ChapterDto>>(DataLoaderName.CHILD_CHAPTERS_LOADER)
            val wiki = env.getSource<WikiDto>()
            dataLoader.load(wiki.id)
        }

    // Counts use a separate loader keyed by WikiId, which resolves to a single Int per wiki.
    val countByWiki: DataFetcher<CompletableFuture<Int>> =
        DataFetcher { env: DataFetchingEnvironment ->
            val context = env.getContext<AuthenticatedGraphQLContext>()
            val dataLoader = context.getDataLoader<WikiId, Int>(DataLoaderName.WIKI_CHAPTER_COUNT_LOADER)
            val wiki = env.getSource<WikiDto>()
            dataLoader.load(wiki.id)
        }

    // The batch function receives all parent ids collected by the loader together with the
    // caller's auth context, and asks the service for their child chapters in one call.
    @Bean
    fun childChapterDataLoaderFactory(): DataLoaderFactory<ParentId, List<ChapterDto>> =
        DataLoaderFactory(DataLoaderName.CHILD_CHAPTERS_LOADER) { parentIds: List<ParentId>, authContext: AuthContext ->
            chapterApplicationService.getAllChildChapters(parentIds, authContext)
        }

    @Bean
    fun chapterCountForWholeWikiDataLoaderFactory(): DataLoaderFactory<WikiId, Int> =
        DataLoaderFactory(DataLoaderName.WIKI_CHAPTER_COUNT_LOADER) { wikiIds: List<WikiId>, authContext: AuthContext ->
            chapterApplicationService.countChaptersForWikis(wikiIds, authContext)
        }

    // Each mutation passes its input object and the auth context straight to the service, and a
    // null result from the service becomes a null field.
    fun create(): DataFetcher<ChapterDto?> =
        DataFetcher { env: DataFetchingEnvironment ->
            val args = MutationCreateChapterArgs(env.arguments)
            val context = env.getContext<AuthenticatedGraphQLContext>()
            chapterApplicationService.create(args.chapter, context.authContext)
        }

    fun update(): DataFetcher<ChapterDto?> =
        DataFetcher { env: DataFetchingEnvironment ->
            val args = MutationUpdateChapterArgs(env.arguments)
            val context = env.getContext<AuthenticatedGraphQLContext>()
            chapterApplicationService.update(args.id, args.chapter, context.authContext)
        }

    fun delete(): DataFetcher<ChapterDto?> =
        DataFetcher { env: DataFetchingEnvironment ->
            val args = MutationDeleteChapterArgs(env.arguments)
            val context = env.getContext<AuthenticatedGraphQLContext>()
            chapterApplicationService.delete(args.id, context.authContext)
        }
}
