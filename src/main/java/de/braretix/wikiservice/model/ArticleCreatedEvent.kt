/*
 * Spring application event announcing a new article, with its ArticleId as source.
 */
package de.braretix.wikiservice.model

import org.springframework.context.ApplicationEvent

data class ArticleCreatedEvent(
    val id: ArticleId,
) : ApplicationEvent(id)
