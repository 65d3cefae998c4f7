package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.model.ProfileId

/**
 * Implemented by models that carry the [ProfileId] of the profile that last updated them.
 */
interface WithUpdatedBy {
    /**
     * Implementors expose only the id; resolving it to a profile is left to callers such as the
     * profile read above.
     */
    val updatedBy: ProfileId
}
