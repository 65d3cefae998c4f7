package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.PermissionType

/** Ein für ein Permission-Item hinzuzufügender Grantee */
data class UpdatePermissionItemDto(val granteeId: GranteeId, val type: PermissionType)
