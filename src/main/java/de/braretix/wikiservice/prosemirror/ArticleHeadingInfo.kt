package de.braretix.wikiservice.prosemirror

import java.util.UUID

/**
 * A non-blank heading of an article: its id, its text (at most 1000 characters) and its index among those headings.
 */
data class ArticleHeadingInfo(val id: UUID, val text: String, val sortOrder: Int)
