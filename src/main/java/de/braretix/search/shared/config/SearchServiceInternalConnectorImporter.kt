package de.braretix.search.shared.config

import org.springframework.context.annotation.ImportSelector
import org.springframework.core.type.AnnotationMetadata

/**
 * Imports the configuration classes of this SDK module when enabled
 */
internal class SearchServiceInternalConnectorImporter : ImportSelector {

    /**
     * Returns the configuration class by name, so it is only loaded when the enabling annotation
     * is present on a configuration class.
     */
    override fun selectImports(importingClassMetadata: AnnotationMetadata) = arrayOf(
        "de.braretix.search.shared.config.SearchServiceInternalConnectorConfiguration",
    )
}
