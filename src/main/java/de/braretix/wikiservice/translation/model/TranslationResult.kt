package de.braretix.wikiservice.translation.model

/**
 * The translated texts of one item, keyed like [TranslatableText.text].
 */
data class TranslationResult(
    val translationId: String,
    val translatedText: Map<String, String>,
    val detectedSourceLanguage: String?,
)
