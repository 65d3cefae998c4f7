/*
 * Spring application event announcing a published article version, with the version id as event
 * source; the previous version id may be null.
 */
package de.braretix.wikiservice.model

import org.springframework.context.ApplicationEvent

data class ArticleVersionPublishedEvent(
    val id: ArticleVersionId,
    val previousArticleVersionId: ArticleVersionId?,
    val articleId: ArticleId,
    val title: String,
    val updater: ProfileId,
    val sendNotification: Boolean
) : ApplicationEvent(id)
