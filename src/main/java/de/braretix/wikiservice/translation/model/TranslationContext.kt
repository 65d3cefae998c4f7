package de.braretix.wikiservice.translation.model

/**
 * What a handler knows about the field it translates. [translationId] is the item id; [id] is the field key
 * (the annotation value, else the property name), which handlers use for their keys because it is a valid
 * XML element name.
 */
data class TranslationContext(
    val model: Any,
    val translationId: String,
    val modelClass: Class<*>,
    val fieldName: String,
    val value: String,
) {
    val id: String get() = value.ifEmpty { fieldName }
}
