package de.braretix.wikiservice.graphql

import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.graphql.dataloader.DataLoaderName
import graphql.kickstart.execution.context.GraphQLKickstartContext
import org.dataloader.DataLoader
import org.dataloader.DataLoaderRegistry

/**
 * Per-request context: kickstart hands this object itself to the fetchers (env.getContext()), so
 * they read the caller's AuthContext and this request's data loaders from it.
 */
class AuthenticatedGraphQLContext(
    val authContext: AuthContext,
    private val registry: DataLoaderRegistry,
) : GraphQLKickstartContext {
    override fun getDataLoaderRegistry(): DataLoaderRegistry = registry

    /**
     * Only the AuthContext goes into this map, keyed by its class; data loaders are reached
     * through the registry.
     */
    override fun getMapOfContext(): Map<Any, Any> = mapOf(AuthContext::class.java to authContext)

    /**
     * Throws instead of returning null when nothing is registered under name.name; K and V are not
     * checked against the registered loader.
     */
    fun <K, V> getDataLoader(name: DataLoaderName): DataLoader<K, V> =
        registry.getDataLoader<K, V>(name.name) ?: throw IllegalStateException("No DataLoader registered under $name")
}
