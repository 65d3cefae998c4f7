// Stand-in for the maker's permission client library (de.braretix.permission.client), which no registry serves.
package de.braretix.permission.client.rest

import com.google.common.collect.LinkedHashMultimap
import com.google.common.collect.Multimap
import com.google.common.collect.SetMultimap
import de.braretix.permission.client.model.AuthorizationResult
import de.braretix.permission.client.model.Role
import org.springframework.web.client.RestClient
import org.springframework.web.client.body

/** Asks the permission service over HTTP (`/hasRoles`, `/searchRoles`, `/visibility`). */
class PermissionRequestConnector(private val restClient: RestClient) {

    /** For each of [roles]: does one of [principals] hold it? */
    fun hasRoles(roles: Set<Role>, principals: Set<Role>): Map<Role, AuthorizationResult> =
        post<Map<String, String>>("/hasRoles", mapOf("roles" to roles.map { it.asString() }, "principals" to principals.map { it.asString() }))
            .entries.associate { (role, result) -> Role.create(role) to AuthorizationResult.valueOf(result) }

    /** The roles [principal] holds: itself, its groups and its principal-level roles. */
    fun searchRoles(principal: Role): Set<Role> = searchRoles(setOf(principal)).get(principal).toSet()

    fun searchRoles(principals: Set<Role>): Multimap<Role, Role> =
        toMultimap(post("/searchRoles", mapOf("principals" to principals.map { it.asString() })), Role::create)

    /** For each item, the principals that may see it. */
    fun visibility(itemIds: List<String>): SetMultimap<String, Role> =
        toMultimap(post("/visibility", mapOf("itemIds" to itemIds))) { it }

    private inline fun <reified T : Any> post(path: String, body: Any): T =
        checkNotNull(restClient.post().uri(path).body(body).retrieve().body<T>()) { "empty answer from $path" }

    private fun <K : Any> toMultimap(answer: Map<String, List<String>>, key: (String) -> K): SetMultimap<K, Role> =
        LinkedHashMultimap.create<K, Role>().apply {
            answer.forEach { (k, roles) -> putAll(key(k), roles.map(Role::create)) }
        }
}
