/*
 * Copies a shared-library SearchResult into an API response object field by field. The parent is
 * passed in by the caller rather than taken from the result.
 */
package de.braretix.wikiservice.application.model

import de.braretix.search.shared.model.JustApp
import de.braretix.search.shared.model.SearchResult
import de.braretix.search.shared.model.SearchType
import de.braretix.search.shared.model.SearchableId

import io.swagger.v3.oas.annotations.media.Schema

import java.util.Date

/**
 * parent is nullable but marked required in the schema, so the field is documented as always
 * present, even when its value is null.
 */
data class SearchResultDto(
  val id: SearchableId,
  val app: JustApp,
  val type: SearchType,
  val name: String,
  @field:Schema(required = true) val parent: SearchResultParentDto?,
  val content: String,
  val modifyDate: Date,
  val additionalFields: Map<String, List<String>>,
  val searchableFields: Map<String, List<String>>,
  val highlightedFields: Map<String, List<String>>,
  val score: Double
) {
  companion object {
    /**
     * Both toDto forms compile to a JVM method taking a SearchResult and a parent, so renaming
     * this one keeps their signatures from clashing.
     */
    @JvmName("toDtoOf")
    fun toDto(result: SearchResult, parent: SearchResultParentDto?) = result.toDto(parent)

    fun SearchResult.toDto(parent: SearchResultParentDto?) =
      SearchResultDto(
        id = id,
        app = app,
        type = type,
        name = name,
        parent = parent,
        content = content,
        modifyDate = modifyDate,
        additionalFields = additionalFields,
        searchableFields = searchableFields,
        highlightedFields = highlightedFields,
        score = score
      )
  }
}
