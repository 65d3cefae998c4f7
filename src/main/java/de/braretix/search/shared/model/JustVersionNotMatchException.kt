/*
 * Plain Exception subclass that carries only the message it is given.
 */
package de.braretix.search.shared.model

class JustVersionNotMatchException(msg: String) : Exception(msg)
