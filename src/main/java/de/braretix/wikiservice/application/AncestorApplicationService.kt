package de.braretix.wikiservice.application

import de.braretix.wikiservice.application.model.AncestorDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.business.AncestorService
import de.braretix.wikiservice.model.ParentId
import org.springframework.stereotype.Service

@Service
class AncestorApplicationService(private val ancestorService: AncestorService) {

    /**
     * Each list runs from the wiki down to the given parent; all their wikis must be readable.
     */
    fun getAncestors(parentIds: Set<ParentId>, authContext: AuthContext): Map<ParentId, List<AncestorDto>> {
        // Read access to every wiki involved is checked before any ancestor is loaded or mapped.
        authContext.checkReadWikis(ancestorService.getAncestorWikiIds(parentIds).values.toSet())
        return ancestorService.getAncestors(parentIds).mapValues { (_, ancestors) -> ancestors.map { AncestorDto.toDto(it) } }
    }
}
