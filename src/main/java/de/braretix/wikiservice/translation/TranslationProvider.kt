package de.braretix.wikiservice.translation

import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.translation.model.TranslatableText
import de.braretix.wikiservice.translation.model.TranslationResult

/**
 * Translates texts for a tenant; returns one result per input text, in input order.
 */
interface TranslationProvider {
    /**
     * sourceLanguage may be null. Results pair with texts by index, so a result count that differs
     * from the input count breaks that pairing.
     */
    fun translate(
        texts: List<TranslatableText>,
        sourceLanguage: String?,
        targetLanguage: String,
        tenantId: TenantId,
    ): List<TranslationResult>

    fun isTranslationEnabled(tenantId: TenantId): Boolean
}
