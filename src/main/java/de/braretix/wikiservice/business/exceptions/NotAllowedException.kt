package de.braretix.wikiservice.business.exceptions

/**
 * The user lacks the right for the action; answers 403.
 */
class NotAllowedException(message: String) : RuntimeException(message)
