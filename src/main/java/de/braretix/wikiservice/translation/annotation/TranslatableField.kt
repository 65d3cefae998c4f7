package de.braretix.wikiservice.translation.annotation

import de.braretix.wikiservice.translation.handler.StringTranslationHandler
import de.braretix.wikiservice.translation.handler.TranslationHandler
import kotlin.reflect.KClass

/**
 * Marks a field for translation. [value] replaces the property name as the field key when set; [handler] needs a
 * no-arg constructor.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(
    AnnotationTarget.PROPERTY,
    AnnotationTarget.FIELD,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.PROPERTY_GETTER
)
annotation class TranslatableField(
    val value: String = "",
    val order: Int = 0,
    val handler: KClass<out TranslationHandler<*>> = StringTranslationHandler::class,
)
