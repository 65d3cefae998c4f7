/*
 * Jackson-mapped user group that uses the JSON keys groupId and isAllTenantUsersGroup for both
 * reading and writing. The toUserGroup extension turns it into the business UserGroup.
 */
package de.braretix.wikiservice.kafka.model

import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.wikiservice.business.model.UserGroup
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.UserGroupId

data class KafkaUserGroup(
    @JsonProperty("groupId") @get:JsonProperty("groupId") val id: UserGroupId,
    val name: String,
    val tenantId: TenantId,
    @JsonProperty("isAllTenantUsersGroup") @get:JsonProperty("isAllTenantUsersGroup") val isAllTenantUsersGroup: Boolean,
) {
    companion object {
        /**
         * The last two UserGroup arguments are always null, because this record has no fields that
         * could supply them.
         */
        fun KafkaUserGroup.toUserGroup() =
            UserGroup(
                id,
                name,
                tenantId,
                isAllTenantUsersGroup,
                null,
                null,
            )
    }
}
