package de.braretix.wikiservice.util

// Returns the receiver unchanged; appended to a `when`, it turns the `when` into an expression so the compiler checks that it is exhaustive.
val <T> T.checkAllMatched: T get() = this

inline fun <T, R> Iterable<T>.mapToSet(transform: (T) -> R): Set<R> = mapTo(LinkedHashSet(), transform)

/**
 * Initial capacity of a hash collection that takes every element of this one without rehashing.
 */
fun Collection<*>.getDefaultSize(): Int = (size / 0.75f).toInt() + 1
