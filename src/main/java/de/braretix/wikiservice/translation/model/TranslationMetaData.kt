/*
 * Holds a translation's target language with an optional source language, source data and error
 * code, and maps the source data to another type while keeping the other fields.
 */
package de.braretix.wikiservice.translation.model

data class TranslationMetaData<T>(
    val targetLanguage: String,
    val sourceLanguage: String? = null,
    val sourceData: T? = null,
    val errorCode: TranslationErrorCode? = null,
) {

    companion object {

        // Transforms the source data, keeping languages and error code; null in, null out.
        inline fun <T, R> TranslationMetaData<out T>?.map(
            transform: (T) -> R
        ): TranslationMetaData<R>? {
            if (this == null) return null
            return TranslationMetaData(
                targetLanguage = this.targetLanguage,
                sourceLanguage = this.sourceLanguage,
                sourceData = this.sourceData?.let { transform(it) },
                errorCode = this.errorCode
            )
        }
    }

}
