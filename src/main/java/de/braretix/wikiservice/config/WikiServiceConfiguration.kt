/*
 * Provides application-wide beans: the node's cluster role, a UTC clock and the message source for
 * the "wiki" resource bundles.
 */
package de.braretix.wikiservice.config

import de.braretix.search.shared.config.EnabledSolrIndexHandler
import de.braretix.wikiservice.model.ClusterPosition
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.support.ResourceBundleMessageSource
import java.time.Clock

@Configuration
@EnabledSolrIndexHandler
internal class WikiServiceConfiguration(
    @Value("\${service.clusterPosition:SECONDARY}")
    private val clusterPosition: String,
) {

    @Bean
    fun clusterPosition(): ClusterPosition = when (clusterPosition) {
        "PRIMARY" -> ClusterPosition.PRIMARY
        else -> ClusterPosition.SECONDARY
    }

    @Bean
    fun clock(): Clock = Clock.systemUTC()

    /**
     * Loads wiki.properties and its locale variants, such as wiki_de.properties, from the
     * classpath as UTF-8.
     */
    @Bean
    fun wikiResourceBundle() = ResourceBundleMessageSource().apply {
        setBasename("wiki")
        setDefaultEncoding("UTF-8")
        // A missing key returns the key itself instead of throwing NoSuchMessageException.
        setUseCodeAsDefaultMessage(true)
    }
}
