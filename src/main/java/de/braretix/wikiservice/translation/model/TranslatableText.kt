package de.braretix.wikiservice.translation.model

/**
 * The texts of one item, keyed by field key (a valid XML element name).
 */
data class TranslatableText(val translationId: String, val text: Map<String, String>)
