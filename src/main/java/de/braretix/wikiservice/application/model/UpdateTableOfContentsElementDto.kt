/*
 * Pairs a table-of-contents element id with a parent id, both plain strings.
 */
package de.braretix.wikiservice.application.model

data class UpdateTableOfContentsElementDto(val id: String, val parentId: String)
