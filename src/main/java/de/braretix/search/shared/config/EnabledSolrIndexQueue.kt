package de.braretix.search.shared.config

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

import org.springframework.context.annotation.Import

/**
 * Enables the solr index queue in this service
 * This makes a bootstrap server address in configuration necessary
 */
@Target(AnnotationTarget.ANNOTATION_CLASS, AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
@Import(SolrIndexQueueConfigurationImporter::class)
internal annotation class EnabledSolrIndexQueue
