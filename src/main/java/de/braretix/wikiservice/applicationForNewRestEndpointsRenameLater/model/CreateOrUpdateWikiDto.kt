package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

/**
 * Wiki-Daten.
 */
data class CreateOrUpdateWikiDto(val title: String, val description: String)
