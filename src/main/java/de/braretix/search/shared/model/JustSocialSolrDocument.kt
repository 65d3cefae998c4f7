package de.braretix.search.shared.model

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Interface for all solr documents. The `indexType` property will be used for the polymorphic
 * (de)serialization of the data class using jackson. This [indexType] set here must match the `name` attribute
 * of the [com.fasterxml.jackson.annotation.JsonSubTypes.Type] annotation of tha data class itself. 
 */
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "indexType",
)
/**
 * Each name here must match the subtype's indexType value; an unknown value in incoming JSON fails
 * deserialization.
 */
@JsonSubTypes(
    JsonSubTypes.Type(
        value = JustSocialFullUpdateSolrDocument::class,
        name = "fullIndex",
    ),
    JsonSubTypes.Type(
        value = JustSocialMetadataAtomicUpdateSolrDocument::class,
        name = JustSocialMetadataAtomicUpdateSolrDocument.INDEX_TYPE,
    ),
    JsonSubTypes.Type(
        value = JustSocialContentAtomicUpdateSolrDocument::class,
        name = "contentUpdate",
    ),
)
/**
 * Sealed, so every implementation lives in this package and must be listed in JsonSubTypes above.
 */
sealed interface JustSocialSolrDocument {
    val id: SearchableId
    val indexType: String
}
