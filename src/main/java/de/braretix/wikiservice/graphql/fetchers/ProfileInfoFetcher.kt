/*
 * Resolves the updatedBy field to a profile, either straight from the parent object or through a
 * batched profile loader. When the parent implements WithUpdatedBy, its updatedBy holds a
 * ProfileId, which is handed to the named loader. The bean method provides the batch function that
 * reads those profiles from the profile service.
 */
package de.braretix.wikiservice.graphql.fetchers

import de.braretix.wikiservice.application.ProfileApplicationService
import de.braretix.wikiservice.application.model.ProfileDto
import de.braretix.wikiservice.application.model.WithUpdatedBy
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.graphql.AuthenticatedGraphQLContext
import de.braretix.wikiservice.graphql.dataloader.DataLoaderFactory
import de.braretix.wikiservice.graphql.dataloader.DataLoaderName
import de.braretix.wikiservice.model.ProfileId

import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import graphql.schema.PropertyDataFetcher

import java.util.concurrent.CompletableFuture

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
class ProfileInfoFetcher
@Autowired
constructor(private val profileApplicationService: ProfileApplicationService) {

    val getUpdatedBy: DataFetcher<CompletableFuture<ProfileDto?>> =
        DataFetcher { env: DataFetchingEnvironment ->
            val updated = env.getSource<Any>()
            // The application DTOs embed the ProfileDto itself; only WithUpdatedBy sources need the loader.
            if (updated !is WithUpdatedBy) {
                // The property is read by name and wrapped in an already completed future, so both
                // branches return the same future type.
                return@DataFetcher CompletableFuture.completedFuture(PropertyDataFetcher.fetching<ProfileDto?>("updatedBy").get(env))
            }
            val context = env.getContext<AuthenticatedGraphQLContext>()
            val dataLoader =
                context.getDataLoader<ProfileId, ProfileDto>(DataLoaderName.PROFILE_LOADER)
            dataLoader.load(updated.updatedBy)
        }

    // Ids are turned into a set before the service call, so a profile requested by several parents
    // is asked for only once.
    @Bean
    fun profileDataLoaderFactory(): DataLoaderFactory<ProfileId, ProfileDto> =
        DataLoaderFactory(DataLoaderName.PROFILE_LOADER) {
            profileIds: List<ProfileId>,
            authContext: AuthContext,
            ->
            profileApplicationService.readByIds(profileIds.toSet(), authContext)
        }
}
