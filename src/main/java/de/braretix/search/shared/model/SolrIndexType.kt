/*
 * Names the four kinds of Solr index operation as plain enum constants.
 */
package de.braretix.search.shared.model

enum class SolrIndexType {
    REINDEX,
    FULL,
    METADATA,
    CONTENT,
}
