/*
 * Turns a business Permission and an already resolved grantee into the API shape. The id is
 * serialized through its toString and documented as a string in the schema.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.Permission
import de.braretix.wikiservice.model.PermissionId
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.WikiId
import io.swagger.v3.oas.annotations.media.Schema
import tools.jackson.databind.annotation.JsonSerialize
import tools.jackson.databind.ser.std.ToStringSerializer

/**
 * A permission on a wiki together with the profile or group it is granted to.
 */
data class PermissionDto(
    @get:Schema(type = "string")
    @get:JsonSerialize(using = ToStringSerializer::class)
    val id: PermissionId,
    val wikiId: WikiId,
    val type: PermissionType,
    val grantee: Grantee,
) {
    companion object {
        /**
         * Copies the id, wiki and type from the permission; the caller supplies the grantee.
         */
        fun toDto(permission: Permission, grantee: Grantee) =
            PermissionDto(permission.id, permission.wikiId, permission.type, grantee)
    }
}
