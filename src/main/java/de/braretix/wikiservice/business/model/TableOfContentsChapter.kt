/*
 * Turns a Chapter and a nesting level into a table-of-contents entry that is never marked as a
 * draft. Its translation key is the chapter id itself, and shallowCopy returns the same entry with
 * the translation metadata cleared.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.annotation.TranslatableField
import de.braretix.wikiservice.translation.model.TranslationMetaData

data class TableOfContentsChapter(
	override val id: ChapterId,
	override val wikiId: WikiId,
	override val parentId: ParentId,
	@TranslatableField
	override val title: String,
	override val relativePosition: Int,
	override val level: Int,
	override val draft: Boolean,
	override var translationMetaData: TranslationMetaData<TableOfContentsElement>? = null

) : TableOfContentsElement {

	override fun translationId(): String {
		return id.toString()
	}

	override fun shallowCopy(): TableOfContentsChapter {
		return this.copy(translationMetaData = null)
	}

	companion object {
		/**
		 * The id, wikiId, parentId and title are copied from the chapter. Throws
		 * IllegalStateException when relativePosition is null.
		 */
		fun Chapter.toTableOfContentsChapter(
			level: Int
		): TableOfContentsChapter =
			TableOfContentsChapter(
				id = id,
				wikiId = wikiId,
				parentId = parentId,
				title = title,
				relativePosition = checkNotNull(relativePosition) { "RelativePosition must not be null" },
				level = level,
				draft = false
			)

		/**
		 * Renamed on the JVM because the extension above compiles to the same (Chapter, Int)
		 * signature.
		 */
		@JvmName("toTableOfContentsChapterOf")
		fun toTableOfContentsChapter(chapter: Chapter, level: Int) = chapter.toTableOfContentsChapter(level)
	}

}
