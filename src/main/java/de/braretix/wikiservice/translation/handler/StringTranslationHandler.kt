package de.braretix.wikiservice.translation.handler

import de.braretix.wikiservice.translation.model.TranslationContext

/**
 * The default handler: the whole string is one text, keyed by the field key ([TranslationContext.id]).
 * Null or blank values give nothing to translate.
 */
class StringTranslationHandler : TranslationHandler<String> {
    private var value: String? = null
    private var key: String = ""

    override fun init(fieldData: String?, context: TranslationContext) {
        value = fieldData
        key = context.id
    }

    override fun getTranslatableData(): Map<String, String> =
        value?.takeIf { it.isNotBlank() }?.let { mapOf(key to it) } ?: emptyMap()

    override fun getTranslation(translatedData: Map<String, String>): String? = translatedData[key] ?: value
}
