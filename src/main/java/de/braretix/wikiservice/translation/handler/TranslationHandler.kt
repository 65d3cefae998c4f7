package de.braretix.wikiservice.translation.handler

import de.braretix.wikiservice.translation.model.TranslationContext

/**
 * Splits one field value into translatable texts keyed by valid XML element names, and builds the translated
 * value from the translated texts. One instance serves one field of one model.
 */
interface TranslationHandler<T> {
    fun init(fieldData: T?, context: TranslationContext)

    fun getTranslatableData(): Map<String, String>

    fun getTranslation(translatedData: Map<String, String>): T?
}
