/*
 * Holds a new wiki's title, description and permission entries, built from a raw argument map.
 */
package de.braretix.wikiservice.graphql.generated

data class CreateWikiInput(
    val description: String,
    val permissions: List<SetPermissionItemInput>,
    val title: String
) {
    constructor(args: Map<String, Any>) : this(
        description = args["description"] as String,
        permissions = args["permissions"]!!.let { permissions ->
            (permissions as List<Map<String, Any>>).map(::SetPermissionItemInput)
        },
        title = args["title"] as String
    )
}
