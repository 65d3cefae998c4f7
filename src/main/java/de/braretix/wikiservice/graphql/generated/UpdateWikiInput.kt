/*
 * Holds optional changes to a wiki, where a null field means the map had no value for it.
 */
package de.braretix.wikiservice.graphql.generated

data class UpdateWikiInput(
    val description: String? = null,
    val permissions: List<SetPermissionItemInput>? = null,
    val title: String? = null
) {
    constructor(args: Map<String, Any>) : this(
        description = args["description"] as String?,
        permissions = (args["permissions"] as List<Map<String, Any>>?)?.map(::SetPermissionItemInput),
        title = args["title"] as String?
    )
}
