/*
 * Wiki id, also a parent and item id, typed WIKI_WIKI; the no-argument constructor draws a random
 * UUID.
 */
package de.braretix.wikiservice.model

import java.util.UUID

class WikiId : AbstractId, ParentId, ItemId {
    constructor(id: UUID) : super(id)
    constructor(id: String) : super(id)
    constructor() : super(UUID.randomUUID())

    override fun type(): IdType {
        return IdType.WIKI_WIKI
    }
}
