package de.braretix.wikiservice.translation

import de.braretix.wikiservice.translation.model.TranslationMetaData

/**
 * Interface for objects that keep meta data about translations. Implementers name themselves as [T],
 * e.g. `Wiki : Translatable<Wiki>`.
 */
interface Translatable<out T> {

    /**
     * Gets the id of the translation.
     */
    fun translationId(): String

    /**
     * Returns a shallow copy of the object.
     */
    fun shallowCopy(): T

    /**
     * The translation meta data, or null if no meta data is available.
     */
    var translationMetaData: TranslationMetaData<@UnsafeVariance T>?
}
