/*
 * Marks a model as carrying an optional contact profile, null when none.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.model.ProfileId

interface WithContactPerson {
    val contactPerson: ProfileId?
}
