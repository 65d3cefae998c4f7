package de.braretix.wikiservice.persistence.model

import com.fasterxml.jackson.annotation.JsonProperty
import de.braretix.wikiservice.model.ProfileId
import jakarta.persistence.EmbeddedId
import jakarta.persistence.Entity

/**
 * JSON names are set on the getters; profileUrl appears as "profileHash" in JSON.
 */
@Entity
data class Profile(
    @EmbeddedId
    var id: ProfileId,

    var email: String?,

    @get:JsonProperty("fullName")
    var fullName: String,

    @get:JsonProperty("firstName")
    var firstName: String,

    @get:JsonProperty("lastName")
    var lastName: String,

    @get:JsonProperty("profileHash")
    var profileUrl: String?,

    var imageUrl: String,

    var active: Boolean,

    var blocked: Boolean,

    var deleted: Boolean
) : AuditModel()
