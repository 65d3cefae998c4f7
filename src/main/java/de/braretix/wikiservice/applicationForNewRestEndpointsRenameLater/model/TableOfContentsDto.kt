package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

import de.braretix.wikiservice.business.model.TableOfContentsElement
import de.braretix.wikiservice.model.WikiId

/** Baum mit Inhalt einer ToC eines Wikis */
data class TableOfContentsDto(
    val wikiId: WikiId,
    val title: String,
    val mayEdit: Boolean,
    val maxChapterDepth: Int,
    val items: List<TableOfContentsElement>,
)
