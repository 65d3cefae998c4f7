/*
 * Identifier for a wiki chapter, typed WIKI_CHAPTER, usable both as a parent and as an item.
 */
package de.braretix.wikiservice.model

import java.util.UUID

class ChapterId : AbstractId, ParentId, ItemId {
    constructor(id: UUID) : super(id)

    constructor(id: String) : super(id)

    /**
     * Creates a fresh random identifier.
     */
    constructor() : super(UUID.randomUUID())

    override fun type(): IdType = IdType.WIKI_CHAPTER
}
