/*
 * Spring application event signalling a changed article, with its ArticleId as source.
 */
package de.braretix.wikiservice.model

import org.springframework.context.ApplicationEvent

data class ArticleUpdatedEvent(
    val id: ArticleId,
) : ApplicationEvent(id)
