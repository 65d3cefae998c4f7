package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.TableOfContentsElement
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.model.Chapter
import de.braretix.wikiservice.persistence.model.Chapter.Companion.parent

data class TableOfContentsChapterDto(
    override val id: ChapterId,
    override val wikiId: WikiId,
    override val parentId: ParentId,
    override val title: String,
    override val relativePosition: Int,
    override val level: Int
) : TableOfContentsElement {
    companion object {
        /**
         * Converts a persisted chapter into a table-of-contents entry. The level is supplied by
         * the caller, not read from the chapter. Throws IllegalStateException when
         * relativePosition is null, so only chapters that already have a position may be
         * converted.
         */
        fun Chapter.toTableOfContentsChapterDto(level: Int) = TableOfContentsChapterDto(
            id = id,
            wikiId = wikiId,
            parentId = parent,
            title = title,
            relativePosition = checkNotNull(relativePosition) { "RelativePosition must not be null" },
            level = level
        )
    }
}
