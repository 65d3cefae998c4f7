package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.WikiId
import java.util.UUID

/**
 * A wiki that content can be moved to.
 */
data class WikiMoveTarget(val id: WikiId, val title: String) {
    /**
     * For callers that hold a raw UUID; it is wrapped in WikiId.
     */
    constructor(id: UUID, title: String) : this(WikiId(id), title)
}
