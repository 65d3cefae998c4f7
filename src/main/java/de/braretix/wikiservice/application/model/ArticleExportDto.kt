package de.braretix.wikiservice.application.model

import de.braretix.search.shared.model.SearchResult
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.WikiId
import java.time.Instant

data class ArticleExportDto(
    val id: ArticleId,
    val wikiId: WikiId,
    val title: String,
    val textContent: String,
    val updatedAt: Instant,
) {
    companion object {
        fun fromSearchResult(searchResult: SearchResult): ArticleExportDto {
            // The parent of an exported article is its wiki, so every exported article must carry
            // a parent id.
            return ArticleExportDto(
                id = ArticleId(searchResult.id.toCanonicalId()),
                wikiId = WikiId(checkNotNull(searchResult.parentId).toCanonicalId()),
                title = searchResult.name,
                textContent = searchResult.content,
                updatedAt = searchResult.modifyDate.toInstant(),
            )
        }
    }
}
