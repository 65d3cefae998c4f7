/*
 * Spring application event for a removed article, also carrying its version ids.
 */
package de.braretix.wikiservice.model

import org.springframework.context.ApplicationEvent

data class ArticleDeletedEvent(val id: ArticleId, val articleVersionIds: List<ArticleVersionId>) : ApplicationEvent(id)
