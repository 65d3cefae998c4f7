/*
 * Spring application event whose source and payload are a wiki id.
 */
package de.braretix.wikiservice.model

import org.springframework.context.ApplicationEvent

data class WikiModifiedEvent(val id: WikiId) : ApplicationEvent(id)
