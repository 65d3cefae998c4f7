/*
 * Spring application event holding a wiki id, which is also its source.
 */
package de.braretix.wikiservice.model

import org.springframework.context.ApplicationEvent

data class WikiPermissionModifiedEvent(val id: WikiId) : ApplicationEvent(id)
