package de.braretix.search.shared.config

import org.springframework.context.annotation.ImportSelector
import org.springframework.core.type.AnnotationMetadata

/**
 * Imports the configuration classes of this SDK module when enabled
 */
internal class SolrIndexQueueConfigurationImporter : ImportSelector {

    /**
     * The queue itself only needs the producer; KafkaConfiguration is imported for the consumer
     * side, which it only builds when a SolrIndexDataLoader bean exists.
     */
    override fun selectImports(importingClassMetadata: AnnotationMetadata) = arrayOf(
        "de.braretix.search.shared.kafka.KafkaConfiguration",
        "de.braretix.search.shared.config.SolrIndexQueueConfiguration",
    )
}
