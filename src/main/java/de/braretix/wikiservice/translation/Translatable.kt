package de.braretix.wikiservice.translation

import de.braretix.wikiservice.translation.model.TranslationMetaData

/**
 * Interface for objects that keep meta data about translations.
 */
interface Translatable<T : Translatable<out T>> {

    /**
     * Gets the id of the translation.
     */
    fun translationId(): String

    /**
     * Returns a shallow copy of the object.
     */
    fun shallowCopy(): T

    /**
     * Gets the translation meta data or null if no meta data is available.
     */
    fun getTranslationMetaData(): TranslationMetaData<T>?

    /**
     * Sets new translation meta data.
     */
    fun setTranslationMetaData(metaData: TranslationMetaData<out T>?)
}
