/*
 * Copies a business WikiMoveTarget's id and title into this transfer object.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.WikiMoveTarget
import de.braretix.wikiservice.model.WikiId

data class WikiMoveTargetDto(
    val id: WikiId,
    val title: String
) {
    companion object {
        /**
         * The plain and extension forms both compile to toDto(WikiMoveTarget) on the JVM, so this
         * rename avoids a signature clash.
         */
        @JvmName("toDtoOf")
        fun toDto(target: WikiMoveTarget) = target.toDto()

        fun WikiMoveTarget.toDto() = WikiMoveTargetDto(
            id = id,
            title = title,
        )
    }
}
