package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.TableOfContentsElement
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.model.Article
import de.braretix.wikiservice.persistence.model.ArticleVersion
import de.braretix.wikiservice.util.parentIdOf

data class TableOfContentsArticleDto (
    override val id: ArticleId,
    override val wikiId: WikiId,
    override val parentId: ParentId,
    override val title: String,
    override val relativePosition: Int,
    override val level: Int
) : TableOfContentsElement {
    companion object {
        /**
         * The title comes from the passed version rather than the article, and level is supplied
         * by the caller. A null relativePosition throws IllegalStateException, because a
         * table-of-contents entry needs a position for ordering.
         */
        fun Article.toTableOfContentsArticleDto(version: ArticleVersion, level: Int): TableOfContentsArticleDto {
            return TableOfContentsArticleDto(
                this.id,
                this.wikiId,
                parentIdOf(this.parentId, this.parentType),
                version.title,
                checkNotNull(this.relativePosition) { "RelativePosition must not be null" },
                level)
        }
    }
}
