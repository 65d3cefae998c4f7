package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ParentId

/**
 * The new parent of an article or chapter; the order of these elements is their new order.
 */
data class UpdateTableOfContentsElement(val id: ItemId, val parentId: ParentId)
