/*
 * Composite key of a heading UUID and an article UUID. Both default to random values.
 */
package de.braretix.wikiservice.model

import java.io.Serializable
import java.util.UUID
import java.util.UUID.randomUUID

data class ArticleHeadingId(
    val id: UUID = randomUUID(),
    val articleId: UUID = randomUUID(),
) : Serializable
