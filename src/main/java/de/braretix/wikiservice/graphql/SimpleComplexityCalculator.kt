/*
 * Assigns a query-cost weight to GraphQL fields for complexity analysis. A fixed set of
 * relation-style fields on Wiki, Chapter, Article and ArticleVersion gets weight 1, and every
 * other field gets 0. The setup calls in init fill one shared map keyed "Type:field", and
 * calculate only reads from that map.
 */
package de.braretix.wikiservice.graphql

import graphql.analysis.FieldComplexityCalculator
import graphql.analysis.FieldComplexityEnvironment
import org.springframework.stereotype.Component

@Component
class SimpleComplexityCalculator : FieldComplexityCalculator {

    /**
     * Declared before the init block on purpose, because Kotlin runs initializers in source order
     * and the setup calls would otherwise write to an uninitialized map.
     */
    private val complexities = mutableMapOf<String, Int>()

    init {
        setupWikiComplexities()
        setupChapterComplexities()
        setupArticleComplexities()
        setupArticleVersionsComplexities()
    }

    private fun getKey(type: String, field: String) = "$type:$field"

    /**
     * The incoming complexity is the children's total, so the field adds its own weight on top.
     * For example, Wiki.chapters with children summing to 3 yields 4, and Wiki.title with the same
     * children yields 3.
     */
    override fun calculate(env: FieldComplexityEnvironment, complexity: Int): Int {
        val type = env.parentType.name
        val field = env.field.name
        return complexity + (complexities.getOrDefault(getKey(type, field), 0))
    }

    private fun setupWikiComplexities() {
        val type = "Wiki"
        val fields = arrayOf("chapters", "articles", "permissions", "userInfo", "updatedBy", "tableOfContents")
        setupComplexities(type, fields)
    }

    private fun setupChapterComplexities() {
        val type = "Chapter"
        val fields = arrayOf("chapters", "articles", "ancestors", "updatedBy", "tableOfContents")
        setupComplexities(type, fields)
    }

    private fun setupArticleComplexities() {
        val type = "Article"
        var fields = arrayOf("ancestors", "updatedBy", "articleVersions")
        setupComplexities(type, fields)
    }

    private fun setupArticleVersionsComplexities() {
        val type = "ArticleVersion"
        val fields = arrayOf("updatedBy")
        setupComplexities(type, fields)
    }

    /**
     * Writing a key twice keeps weight 1, so listing a field more than once has no effect.
     */
    private fun setupComplexities(type: String, fields: Array<String>) {
        fields.forEach {
            complexities[getKey(type, it)] = 1
        }
    }
}
