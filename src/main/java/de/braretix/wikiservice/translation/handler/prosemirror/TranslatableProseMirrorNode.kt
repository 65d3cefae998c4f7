package de.braretix.wikiservice.translation.handler.prosemirror

/**
 * ProseMirror node types whose text and/or attributes hold human-readable text.
 */
enum class TranslatableProseMirrorNode(
    val type: String,
    val hasTranslatableText: Boolean,
    val translatableAttributes: List<String> = emptyList(),
) {
    TEXT("text", true),
    IMAGE("image", false, listOf("text", "alt")),
    INTERNAL_LINK("internalLink", false, listOf("title", "headingTitle")),
}
