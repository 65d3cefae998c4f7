/*
 * Immutable record of one typed permission granted to a grantee on a wiki, stamped with creation
 * and last-update instants.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.PermissionId
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.WikiId

import java.time.Instant

/**
 * Equality compares all six fields, so two copies that differ only in updatedAt are unequal.
 */
data class Permission(
    val id: PermissionId,
    val wikiId: WikiId,
    val type: PermissionType,
    val granteeId: GranteeId,
    val createdAt: Instant,
    val updatedAt: Instant,
)
