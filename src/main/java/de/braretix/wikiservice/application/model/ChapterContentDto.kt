/*
 * Groups table-of-contents items with the wiki, the parent and a maximum chapter depth.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.TableOfContentsElement
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId

/**
 * As a data class, equality compares all four fields, including the items list.
 */
data class ChapterContentDto(
  val wikiId: WikiId,
  val parentId: ParentId,
  val maxChapterDepth: Int,
  val items: List<TableOfContentsElement>,
)
