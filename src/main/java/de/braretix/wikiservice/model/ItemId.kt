/*
 * Contract for identifiers of items: a type tag plus an underlying UUID.
 */
package de.braretix.wikiservice.model

import java.util.UUID

interface ItemId {
    fun type(): IdType
    val id: UUID
}
