/*
 * Plain Kotlin enums for GraphQL values; the argument classes cast incoming raw values to them.
 */
package de.braretix.wikiservice.graphql.generated

enum class PermissionType { READER, WRITER, MANAGER }

enum class WikiOverviewSort { SUBSCRIBED, TITLE, UPDATED }

enum class WikiOverviewDirection { ASCENDING, DESCENDING }

enum class WikiOverviewDisplay { GRID, TABLE }
