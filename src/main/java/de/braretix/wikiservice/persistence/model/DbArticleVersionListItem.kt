/*
 * A read-only view of an article version that leaves out both content fields and allows null
 * timestamps.
 */
package de.braretix.wikiservice.persistence.model

import java.time.Instant
import java.util.UUID

interface DbArticleVersionListItem {

  val id: UUID

  val versionNumber: Int

  val articleId: UUID

  val title: String

  val draft: Boolean

  val modifiedBy: Long

  val createdAt: Instant?

  val updatedAt: Instant?
}
