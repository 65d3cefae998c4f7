/*
 * Sealed contract for an ancestor: its parent id together with its title.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ParentId

sealed interface Ancestor {
    val id: ParentId
    val title: String
}
