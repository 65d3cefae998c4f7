/*
 * Profile payload carried as JSON by ProfileSerde. The tenantId, email and profileHash fields are
 * nullable, and Serializable also permits Java serialization.
 */
package de.braretix.wikiservice.kafka.model

import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import java.io.Serializable

data class KafkaProfile(
  val id: ProfileId,
  val tenantId: TenantId?,
  val email: String?,
  val fullName: String,
  val firstName: String,
  val lastName: String,
  val profileHash: String?,
  val imageUrl: String,
  val active: Boolean,
  val blocked: Boolean,
  val deleted: Boolean,
) : Serializable
