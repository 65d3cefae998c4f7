package de.braretix.wikiservice.kafka

import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.UserGroupId
import org.apache.kafka.common.serialization.Deserializer

/**
 * Record keys of the profile topic: the profile id as a number ("42") or as "PROFILE,42".
 */
object ProfileIdDeserializer : Deserializer<ProfileId> {
    /**
     * UTF-8 text. A numeric key becomes ProfileId(Long), e.g. "42"; any other text goes to the
     * String constructor, e.g. "PROFILE,42". A null key gives null.
     */
    override fun deserialize(topic: String?, data: ByteArray?): ProfileId? =
        data?.decodeToString()?.let { it.toLongOrNull()?.let(::ProfileId) ?: ProfileId(it) }
}

/**
 * Record keys of the tenant topic: "TENANT,<uuid>".
 */
object TenantIdDeserializer : Deserializer<TenantId> {
    /**
     * The whole key text goes to TenantId without parsing; a null key gives null.
     */
    override fun deserialize(topic: String?, data: ByteArray?): TenantId? = data?.decodeToString()?.let(::TenantId)
}

/**
 * Record keys of the user group topic: "USER_GROUP,<uuid>".
 */
object UserGroupIdDeserializer : Deserializer<UserGroupId> {
    override fun deserialize(topic: String?, data: ByteArray?): UserGroupId? = data?.decodeToString()?.let(::UserGroupId)
}
