/*
 * Resolves the permissions field of a wiki by loading them through a named data loader keyed by
 * the wiki's id, and registers the factory that backs that loader. The fetcher returns the
 * loader's future. The batch function passes all collected wiki ids and the auth context to the
 * permission service in one call.
 */
package de.braretix.wikiservice.graphql.fetchers

import de.braretix.wikiservice.application.PermissionApplicationService
import de.braretix.wikiservice.application.model.PermissionDto
import de.braretix.wikiservice.application.model.WikiDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.graphql.AuthenticatedGraphQLContext
import de.braretix.wikiservice.graphql.dataloader.DataLoaderFactory
import de.braretix.wikiservice.graphql.dataloader.DataLoaderName
import de.braretix.wikiservice.model.WikiId

import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment

import java.util.concurrent.CompletableFuture

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
class PermissionFetcher
@Autowired
constructor(private val permissionApplicationService: PermissionApplicationService) {

    // The source is read as a WikiDto, so this fetcher fits only a field declared on the wiki
    // type.
    val permissions: DataFetcher<CompletableFuture<List<PermissionDto>>> =
        DataFetcher { env: DataFetchingEnvironment ->
            val context = env.getContext<AuthenticatedGraphQLContext>()
            val dataLoader =
                context.getDataLoader<WikiId, List<PermissionDto>>(DataLoaderName.PERMISSIONS_LOADER)
            val wikiDTO = env.getSource<WikiDto>()
            dataLoader.load(wikiDTO.id)
        }

    @Bean
    fun permissionsByWikiDataLoaderFactory(): DataLoaderFactory<WikiId, List<PermissionDto>> =
        DataLoaderFactory(DataLoaderName.PERMISSIONS_LOADER) {
            wikiIds: List<WikiId>,
            authCtx: AuthContext,
            ->
            permissionApplicationService.getPermissionsForWikis(wikiIds, authCtx)
        }
}
