/*
 * Resolves table-of-contents fields and the mutation that updates one. A table of contents is
 * found either by an id from the query arguments or from a parent wiki or chapter object. Each
 * path calls the application service once per field with the caller's auth context, and no data
 * loader batches these reads. The update mutation is built by a method that creates a new
 * DataFetcher on every call, while the read fetchers are properties.
 */
package de.braretix.wikiservice.graphql.fetchers

import de.braretix.wikiservice.application.TableOfContentsApplicationService
import de.braretix.wikiservice.application.model.ChapterDto
import de.braretix.wikiservice.application.model.TableOfContentsDto
import de.braretix.wikiservice.application.model.WikiDto
import de.braretix.wikiservice.graphql.AuthenticatedGraphQLContext
import de.braretix.wikiservice.graphql.generated.MutationUpdateTableOfContentsArgs
import de.braretix.wikiservice.graphql.generated.QueryTableOfContentsArgs
import graphql.schema.DataFetcher
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class TableOfContentsFetcher @Autowired constructor(private val tableOfContentsApplicationService: TableOfContentsApplicationService) {

    val byId = DataFetcher<TableOfContentsDto?> { env ->
        val args = QueryTableOfContentsArgs(env.arguments)
        val context: AuthenticatedGraphQLContext = env.getContext()
        tableOfContentsApplicationService.read(args.id, context.authContext)
    }

    /**
     * Uses the parent wiki's id, so a list of wikis causes one service read per wiki.
     */
    val byWikiId = DataFetcher<TableOfContentsDto?> { env ->
        val context: AuthenticatedGraphQLContext = env.getContext()
        val wiki = env.getSource<WikiDto>()
        tableOfContentsApplicationService.read(wiki.id, context.authContext)
    }

    val byChapterId = DataFetcher<TableOfContentsDto?> { env ->
        val context: AuthenticatedGraphQLContext = env.getContext()
        val chapter = env.getSource<ChapterDto>()
        tableOfContentsApplicationService.read(chapter.id, context.authContext)
    }

    /**
     * Each call builds a new fetcher instance; its Boolean result is whatever update reports for
     * the submitted table of contents.
     */
    fun update(): DataFetcher<Boolean> {
        return DataFetcher { env ->
            val args = MutationUpdateTableOfContentsArgs(env.arguments)
            val context: AuthenticatedGraphQLContext = env.getContext()
            tableOfContentsApplicationService.update(args.tableOfContents, context.authContext)
        }
    }
}
