package de.braretix.wikiservice.persistence.model

import jakarta.persistence.MappedSuperclass
import java.util.UUID

/**
 * Base entity used whenever the database needs a soft-delete marker.
 */
@MappedSuperclass
abstract class DeletionFlagModel(
    var deletionId: UUID? = null
) : AuditModel()
