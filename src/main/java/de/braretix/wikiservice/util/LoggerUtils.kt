package de.braretix.wikiservice.util

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Get a logger for the class [T], or for its enclosing class if [T] is a companion object.
 *
 * ```
 * class Foo {
 *     fun bar() { logger<Foo>().debug("...") }
 * }
 *
 * class Baz {
 *     companion object {
 *         private val log = logger<Baz.Companion>()
 *     }
 * }
 * ```
 */
inline fun <reified T : Any> T.logger(): Logger {
    // A companion object's class would give a logger named after the Companion class, so the
    // enclosing class is used instead.
    val clazz = if (T::class.isCompanion) T::class.java.enclosingClass else T::class.java
    return LoggerFactory.getLogger(clazz)
}
