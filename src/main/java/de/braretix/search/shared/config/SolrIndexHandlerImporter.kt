package de.braretix.search.shared.config

import org.springframework.context.annotation.ImportSelector
import org.springframework.core.type.AnnotationMetadata

/**
 * Imports the configuration classes of this SDK module when enabled
 */
internal class SolrIndexHandlerImporter : ImportSelector {

    /**
     * KafkaConfiguration is listed here and in the queue importer, so enabling both annotations
     * imports it twice; Spring registers an imported configuration class only once.
     */
    override fun selectImports(importingClassMetadata: AnnotationMetadata) = arrayOf(
        "de.braretix.search.shared.kafka.KafkaConfiguration",
        "de.braretix.search.shared.config.SolrIndexHandlerConfiguration",
    )
}
