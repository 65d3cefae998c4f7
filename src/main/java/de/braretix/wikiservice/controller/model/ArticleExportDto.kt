package de.braretix.wikiservice.controller.model

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.model.SolrArticleExport
import java.time.Instant

data class ArticleExportDto(
    val id: ArticleId,
    val wikiId: WikiId,
    val title: String,
    val textContent: String,
    val updatedAt: Instant,
) {
    companion object {
        fun fromSolrArticleExport(solrArticleExport: SolrArticleExport): ArticleExportDto {
            // parentIds.first() throws NoSuchElementException on an empty list, so every exported
            // Solr article must carry at least one parent id; the first one is taken as the wiki.
            // Content chunks are joined with newlines, so an empty list yields "".
            return ArticleExportDto(
                id = ArticleId(solrArticleExport.id),
                wikiId = WikiId(solrArticleExport.parentIds.first()),
                title = solrArticleExport.name,
                textContent = solrArticleExport.content.joinToString(separator = "\n"),
                updatedAt = solrArticleExport.modifyDate.toInstant(),
            )
        }
    }
}
