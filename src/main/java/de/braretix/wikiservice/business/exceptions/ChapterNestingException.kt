package de.braretix.wikiservice.business.exceptions

/**
 * Unchecked, so it propagates through service calls without being declared; answers 400.
 */
class ChapterNestingException(msg: String) : IllegalArgumentException(msg) {
}
