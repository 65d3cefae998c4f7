/*
 * Tenant payload whose unknown JSON properties are ignored. The deeplKey and llmSettings fields
 * may be null.
 */
package de.braretix.wikiservice.kafka.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import de.braretix.wikiservice.model.TenantId

@JsonIgnoreProperties(ignoreUnknown = true)
data class KafkaTenant(
  val id: TenantId,
  val name: String,
  val deeplKey: String?,
  val llmSettings: LlmSettings?,
)
