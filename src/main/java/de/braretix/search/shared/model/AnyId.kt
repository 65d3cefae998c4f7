package de.braretix.search.shared.model

/**
 * Base of all typed ids; equal when class, type and value are equal, written as "<type>,<value>".
 */
abstract class AnyId {
    abstract val value: Any
    abstract val type: String

    fun toCanonicalId(): String = "$type,$value"

    /**
     * The class check means ids of two different subclasses are never equal, even when their type
     * and value match.
     */
    override fun equals(other: Any?): Boolean =
        other is AnyId && other.javaClass == javaClass && other.type == type && other.value == value

    /**
     * Uses only type and value, so equal ids always get equal hashes.
     */
    override fun hashCode(): Int = 31 * type.hashCode() + value.hashCode()

    override fun toString(): String = toCanonicalId()
}
