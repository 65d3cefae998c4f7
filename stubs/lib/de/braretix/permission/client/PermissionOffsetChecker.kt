// Stand-in for the maker's permission client library (de.braretix.permission.client), which no registry serves.
package de.braretix.permission.client

import org.springframework.web.client.RestClient
import org.springframework.web.client.body

/** Asks the permission service whether it has consumed a record of its topics (`POST /offsets/check`). */
class PermissionOffsetChecker(private val restClient: RestClient) {

    fun isConsumed(topic: String, partition: Int, offset: Long): Boolean =
        restClient.post().uri("/offsets/check")
            .body(mapOf("topic" to topic, "partition" to partition, "offset" to offset))
            .retrieve().body<String>()?.trim() == "true"
}
