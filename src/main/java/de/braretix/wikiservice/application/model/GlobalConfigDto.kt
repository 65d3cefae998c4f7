/*
 * Holds a flag for whether wiki creation is allowed, together with the wiki overview
 * configuration.
 */
package de.braretix.wikiservice.application.model

data class GlobalConfigDto(val mayCreateWiki: Boolean, val wikiOverviewConfig: WikiOverviewConfigDto)
