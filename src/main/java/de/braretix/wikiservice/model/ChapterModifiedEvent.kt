/*
 * Spring application event signalling a chapter change, with the chapter id as event source.
 */
package de.braretix.wikiservice.model

import org.springframework.context.ApplicationEvent

data class ChapterModifiedEvent(val id: ChapterId) : ApplicationEvent(id)
