package de.braretix.wikiservice.business.model

/**
 * Outcome of saving an article: a new state was stored, or the input matched the stored one.
 */
sealed class ArticleUpdateResult(val article: Article) {
    /**
     * Both cases carry the article, so callers can read it without branching.
     */
    class Updated(article: Article) : ArticleUpdateResult(article)

    class NoChanges(article: Article) : ArticleUpdateResult(article)
}
