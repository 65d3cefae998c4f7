package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.ProfileStatus

/**
 * A single profile that holds a permission.
 */
data class ProfileGranteeDto(
    override val id: GranteeId,
    override val name: String,
    val imageUrl: String,
    val status: ProfileStatus,
) : Grantee
