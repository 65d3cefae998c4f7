/*
 * WIKI_ARTICLE identifier that is also an ItemId. The no-argument constructor creates a random
 * UUID.
 */
package de.braretix.wikiservice.model

import java.util.UUID

class ArticleId : AbstractId, ItemId {
    constructor(id: UUID) : super(id)
    constructor(id: String) : super(id)
    constructor() : super(UUID.randomUUID())

    override fun type(): IdType = IdType.WIKI_ARTICLE
}
