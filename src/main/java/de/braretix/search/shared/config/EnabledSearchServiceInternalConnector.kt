package de.braretix.search.shared.config

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import org.springframework.context.annotation.Import

/**
 * Enables the search-service-internal-connector in this service
 * This makes a search service base url in configuration necessary
 */
@Target(AnnotationTarget.ANNOTATION_CLASS, AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@Import(SearchServiceInternalConnectorImporter::class)
internal annotation class EnabledSearchServiceInternalConnector
