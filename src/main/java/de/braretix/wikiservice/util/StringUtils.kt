/*
 * Formats a nullable value with cb, returning "" when it is null.
 */
package de.braretix.wikiservice.util

inline fun <T> maybe(t: T?, cb: (T) -> String): String {
    return if (t != null) cb(t) else ""
}
