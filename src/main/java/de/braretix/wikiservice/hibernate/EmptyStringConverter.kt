package de.braretix.wikiservice.hibernate

import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter

/**
 * Reads a NULL column as the empty string, so non-null Kotlin properties can map nullable columns.
 */
@Converter
class EmptyStringConverter : AttributeConverter<String, String?> {
    /**
     * Writes the value unchanged, so a NULL that was read as an empty string is saved back as an
     * empty string.
     */
    override fun convertToDatabaseColumn(attribute: String?): String? = attribute

    override fun convertToEntityAttribute(dbData: String?): String = dbData ?: ""
}
