package de.braretix.wikiservice.business.model

/**
 * Unchecked, so it propagates through service calls without being declared.
 */
class ChapterNestingException(msg: String) : RuntimeException(msg) {
}
