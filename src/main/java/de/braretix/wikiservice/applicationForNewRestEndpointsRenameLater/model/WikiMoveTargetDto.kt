package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

import de.braretix.wikiservice.business.model.WikiMoveTarget
import de.braretix.wikiservice.model.WikiId

/**
 * Minimal wiki reference offered as a destination when moving content.
 */
data class WikiMoveTargetDto(
    val id: WikiId,
    val title: String
) {
    companion object {
        /**
         * Copies only id and title; other target fields are not sent.
         */
        fun WikiMoveTarget.toDto() = WikiMoveTargetDto(
            id = id,
            title = title,
        )
    }
}
