package de.braretix.wikiservice.util

import kotlin.reflect.KProperty
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter

/**
 * Gets annotation of type [T] on this property (field, getter) or the matching primary constructor parameter of the owning class.
 */
inline fun <reified T : Annotation> KProperty<*>.getAnnotation(): T? {
    // Lookup order is property, then getter, then Java field, then constructor parameter; the
    // first match wins, so a property annotation hides the others.
    this.annotations.firstOrNull { it is T }?.let { return it as T }
    this.getter.annotations.firstOrNull { it is T }?.let { return it as T }
    javaField?.getAnnotation(T::class.java)?.let { return it }

    // Constructor-parameter annotations never reach the field or getter, so they are looked up by
    // parameter name on the declaring class's primary constructor.
    val declaringClass = javaField?.declaringClass ?: javaGetter?.declaringClass ?: return null
    return declaringClass.kotlin.primaryConstructor?.parameters?.firstOrNull { it.name == name }?.annotations?.firstOrNull {
        it is T
    } as T?
}

fun setField(target: Any, prop: KProperty<*>, value: Any?) {
    val field = prop.javaField ?: throw IllegalStateException("Cannot set '${prop.name}'. It isn't a field")
    // Needed so private fields can be written; a property without a backing field throws instead.
    field.isAccessible = true

    field[target] = value
}
