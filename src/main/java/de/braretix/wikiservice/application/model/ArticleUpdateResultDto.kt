package de.braretix.wikiservice.application.model

/**
 * The article after an update, and whether the update changed anything.
 */
data class ArticleUpdateResultDto(val article: ArticleDto, val status: ArticleUpdateStatus)

/**
 * NO_CHANGES still carries the article, exactly as it was stored.
 */
enum class ArticleUpdateStatus {
    UPDATED,
    NO_CHANGES,
}
