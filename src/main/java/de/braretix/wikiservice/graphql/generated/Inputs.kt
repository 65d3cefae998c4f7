/*
 * GraphQL input objects built from a raw argument map. Each constructor casts fields by key, so a
 * missing key or a wrong type throws while the input is being built.
 */
package de.braretix.wikiservice.graphql.generated

import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId

data class SetPermissionItemInput(val granteeId: GranteeId, val type: PermissionType) {
    constructor(args: Map<String, Any>) : this(
        granteeId = args["granteeId"] as GranteeId,
        type = args["type"] as PermissionType,
    )
}

data class UpdateTableOfContentsItemInput(val id: ItemId, val parentId: ParentId) {
    constructor(args: Map<String, Any>) : this(id = args["id"] as ItemId, parentId = args["parentId"] as ParentId)
}

/**
 * items arrives as a list of maps, and each map is turned into an item input, keeping the given
 * order.
 */
data class UpdateTableOfContentsInput(val wikiId: WikiId, val items: List<UpdateTableOfContentsItemInput>) {
    @Suppress("UNCHECKED_CAST")
    constructor(args: Map<String, Any>) : this(
        wikiId = args["wikiId"] as WikiId,
        items = (args["items"] as List<Map<String, Any>>).map(::UpdateTableOfContentsItemInput),
    )
}
