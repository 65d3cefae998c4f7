package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

/**
 * Input for creating a wiki; carries only title and description, no identifiers.
 */
data class CreateWikiDto(
    val title: String,
    val description: String
)
