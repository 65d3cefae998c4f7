/*
 * Common view of articles and chapters in a wiki's table of contents. Position and level support
 * ordering and nesting, and translation metadata is attached.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.Translatable
import de.braretix.wikiservice.translation.model.TranslationMetaData

/**
 * An article or chapter as listed in a wiki's table of contents.
 */
sealed interface TableOfContentsElement : Translatable<TableOfContentsElement> {
    val id: ItemId
    val wikiId: WikiId
    val parentId: ParentId
    val title: String
    val relativePosition: Int
    val level: Int
    val draft: Boolean
    /**
     * Declared var, unlike the other members, so it can be set after the element is built.
     */
    override var translationMetaData: TranslationMetaData<TableOfContentsElement>?
}
