package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

import de.braretix.wikiservice.business.model.Ancestor
import de.braretix.wikiservice.model.ParentId

data class AncestorDto (
        val id: ParentId,
        val title: String) {

    companion object {
        /**
         * Declared in the companion, so callers must import AncestorDto.Companion to use this
         * extension.
         */
        fun Ancestor.toDto(): AncestorDto = AncestorDto(id = id, title = title)
    }
}
