/*
 * Builds a fresh DataLoader for each AuthContext around a batch function that returns results
 * keyed by input key.
 */
package de.braretix.wikiservice.graphql.dataloader

import de.braretix.wikiservice.authorization.AuthContext
import org.dataloader.DataLoader
import java.util.concurrent.CompletableFuture

class DataLoaderFactory<K, V>(
    val name: DataLoaderName,
    private val batchLoader: (List<K>, AuthContext) -> Map<K, V>
) {

    fun create(authContext: AuthContext): DataLoader<K, V> {
        return org.dataloader.DataLoaderFactory.newDataLoader { keys ->
            CompletableFuture.supplyAsync {
                val batchLoaded = batchLoader.invoke(keys, authContext)
                // DataLoader needs one value per key, in key order, so keys missing from the
                // returned map become null.
                keys.map { batchLoaded[it] }.toList()
            }
        }
    }

}
