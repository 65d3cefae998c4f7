/*
 * Sealed grantee type: each implementation, such as GroupGranteeDto, supplies a GranteeId and a
 * display name.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.model.GranteeId

sealed interface Grantee {
    val id: GranteeId
    val name : String
}
