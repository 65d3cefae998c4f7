/*
 * Turns an Article plus a caller-supplied version id, title, draft flag and nesting level into a
 * table-of-contents entry. Its translation key is the latest article version id, not the article
 * id, so each new version gets a new key. shallowCopy returns the same entry with the translation
 * metadata cleared.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.annotation.TranslatableField
import de.braretix.wikiservice.translation.model.TranslationMetaData

data class TableOfContentsArticle(
	override val id: ArticleId,
	override val wikiId: WikiId,
	override val parentId: ParentId,
	val lastestArticleVersionId: ArticleVersionId,
	@TranslatableField
	override val title: String,
	override val relativePosition: Int,
	override val level: Int,
	override val draft: Boolean,
	override var translationMetaData: TranslationMetaData<TableOfContentsElement>? = null
) : TableOfContentsElement {

	override fun translationId(): String {
		return lastestArticleVersionId.toString()
	}

	override fun shallowCopy(): TableOfContentsArticle {
		return this.copy(translationMetaData = null)
	}

	companion object {
		/**
		 * The id, wikiId and parentId come from the article and the rest from the arguments.
		 * Throws IllegalStateException when the article's relativePosition is null.
		 */
		fun Article.toTableOfContentsArticle(
			lastestArticleVersionId: ArticleVersionId,
			title: String,
			isDraft: Boolean,
			level: Int
		): TableOfContentsArticle =
			TableOfContentsArticle(
				id = id,
				wikiId = wikiId,
				parentId = parentId,
				lastestArticleVersionId = lastestArticleVersionId,
				title = title,
				relativePosition = checkNotNull(relativePosition) { "RelativePosition must not be null" },
				level = level,
				draft = isDraft,
			)

		/**
		 * The JVM name is changed because the extension above compiles to a companion method with
		 * the same parameter list (Article, ArticleVersionId, String, boolean, int), so the two
		 * would otherwise clash.
		 */
		@JvmName("toTableOfContentsArticleOf")
		fun toTableOfContentsArticle(
			article: Article,
			lastestArticleVersionId: ArticleVersionId,
			title: String,
			isDraft: Boolean,
			level: Int
		) = article.toTableOfContentsArticle(lastestArticleVersionId, title, isDraft, level)
	}

}
