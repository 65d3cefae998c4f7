package de.braretix.wikiservice.util

// Returns the receiver unchanged; appended to a `when`, it turns the `when` into an expression so the compiler checks that it is exhaustive.
val <T> T.checkAllMatched: T get() = this
