/*
 * Carries only the target parent id, as a plain string, for moving an article.
 */
package de.braretix.wikiservice.application.model

data class MoveArticleDto(val parentId: String)
