/*
 * Language-model connection settings read from JSON, skipping any unknown fields.
 */
package de.braretix.wikiservice.kafka.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class LlmSettings(
    val url: String,
    val apiKey: String,
    val model: String,
)
