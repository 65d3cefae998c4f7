/*
 * Resolves wiki fields and wiki mutations by turning GraphQL arguments or parent objects into
 * calls on the wiki application service. A single wiki comes either from a query id or from the
 * wikiId stored on a parent article or chapter. A paged list comes from the wikis query, and
 * create, update and delete take their input from generated argument wrappers. No data loader is
 * used, so each parent object costs one service read, and every call carries the caller's auth
 * context.
 */
package de.braretix.wikiservice.graphql.fetchers

import de.braretix.wikiservice.application.WikiApplicationService
import de.braretix.wikiservice.application.model.ArticleDto
import de.braretix.wikiservice.application.model.ChapterDto
import de.braretix.wikiservice.application.model.WikiDto
import de.braretix.wikiservice.graphql.AuthenticatedGraphQLContext
import de.braretix.wikiservice.graphql.generated.MutationCreateWikiArgs
import de.braretix.wikiservice.graphql.generated.MutationDeleteWikiArgs
import de.braretix.wikiservice.graphql.generated.MutationUpdateWikiArgs
import de.braretix.wikiservice.graphql.generated.QueryWikiArgs
import de.braretix.wikiservice.graphql.generated.QueryWikisArgs
import de.braretix.wikiservice.model.WikiId
import graphql.schema.DataFetcher
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class WikiFetcher @Autowired constructor(private val wikiApplicationService: WikiApplicationService) {

    val byId = DataFetcher<WikiDto?> { env ->
        val args = QueryWikiArgs(env.arguments)
        val context: AuthenticatedGraphQLContext = env.getContext()
        wikiApplicationService.read(args.id, context.authContext)
    }

    val wikis = DataFetcher<List<WikiDto>> { env ->
        val args = QueryWikisArgs(env.arguments)
        val context: AuthenticatedGraphQLContext = env.getContext()
        // onlySubscribedWikis, page and size are forwarded just as they came in the arguments; no
        // defaults or bounds are applied here.
        wikiApplicationService.getWikis(args.onlySubscribedWikis, args.page, args.size, context.authContext)
    }

    val byArticleId = DataFetcher<WikiDto?> { env ->
        val article = env.getSource<ArticleDto>()
        // The owning wiki is found through the wikiId the parent article carries, so each article
        // in a list triggers its own read.
        val wikiId: WikiId = article.wikiId
        val context: AuthenticatedGraphQLContext = env.getContext()
        wikiApplicationService.read(wikiId, context.authContext)
    }

    val byChapterId = DataFetcher<WikiDto?> { env ->
        val chapter = env.getSource<ChapterDto>()
        val wikiId: WikiId = chapter.wikiId
        val context: AuthenticatedGraphQLContext = env.getContext()
        wikiApplicationService.read(wikiId, context.authContext)
    }

    val create = DataFetcher<WikiDto> { env ->
        val context: AuthenticatedGraphQLContext = env.getContext()
        val args = MutationCreateWikiArgs(env.arguments)
        wikiApplicationService.create(args.wiki, context.authContext)
    }

    val update = DataFetcher<WikiDto?> { env ->
        val args = MutationUpdateWikiArgs(env.arguments)
        val context: AuthenticatedGraphQLContext = env.getContext()
        // The target id and the new wiki data are passed separately; the nullable result lets the
        // field resolve to null when update returns none.
        wikiApplicationService.update(args.id, args.wiki, context.authContext)
    }

    /**
     * Unlike update, the declared result is non-null, so this field always expects a WikiDto back
     * from delete.
     */
    val delete = DataFetcher<WikiDto> { env ->
        val args = MutationDeleteWikiArgs(env.arguments)
        val context: AuthenticatedGraphQLContext = env.getContext()
        wikiApplicationService.delete(args.id, context.authContext)
    }
}
