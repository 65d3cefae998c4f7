/*
 * Group implementation of Grantee; isAllTenantUsersGroup is false unless a caller passes it
 * explicitly.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.model.GranteeId

data class GroupGranteeDto (
    override val id: GranteeId,
    override val name: String,
    val isAllTenantUsersGroup: Boolean = false
) : Grantee {
}
