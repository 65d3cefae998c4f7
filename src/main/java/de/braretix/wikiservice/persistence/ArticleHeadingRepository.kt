/*
 * Spring Data repository for the headings of articles.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.model.ArticleHeadingId
import de.braretix.wikiservice.persistence.model.DbArticleHeading
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
interface ArticleHeadingRepository : JpaRepository<DbArticleHeading, ArticleHeadingId> {
    /**
     * Headings of one article by ascending sortOrder.
     */
    fun findByArticleIdOrderBySortOrderAsc(articleId: UUID): List<DbArticleHeading>

    @Modifying
    fun deleteAllByArticleId(articleId: UUID)
}
