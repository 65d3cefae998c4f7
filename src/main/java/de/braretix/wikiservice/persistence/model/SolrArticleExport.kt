/*
 * Maps an article to a Solr document. Each @Field names the Solr field its property binds to, and
 * the all-default values provide a no-argument constructor.
 */
package de.braretix.wikiservice.persistence.model

import java.util.Date
import org.apache.solr.client.solrj.beans.Field

data class SolrArticleExport constructor(
        @Field("id")
        var id: String = "",
        @Field("name")
        var name: String = "",
        @Field("modify_date")
        var modifyDate: Date = Date(),
        @Field("content")
        var content: List<String> = emptyList(),
        @Field("parent_ids")
        var parentIds: List<String> = emptyList())
