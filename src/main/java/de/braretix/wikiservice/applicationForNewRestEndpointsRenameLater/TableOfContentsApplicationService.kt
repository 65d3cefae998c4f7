package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater

import de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model.TableOfContentsDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.business.TableOfContentsService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.business.model.UpdateTableOfContentsElement
import de.braretix.wikiservice.model.WikiId

import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service("TableOfContentsApplicationServiceForNewRestEndpoint")
class TableOfContentsApplicationService(
    private val tableOfContentsService: TableOfContentsService,
    private val wikiService: WikiService,
    private val authorizationService: AuthorizationService,
    @Value("\${service.maxChapterNestingDepth:5}")
    private val maxChapterDepth: Int
) {

    fun read(wikiId: WikiId, authContext: AuthContext): TableOfContentsDto {
        authContext.checkReadWiki(wikiId)

        val wiki = wikiService.read(wikiId)
        // A wiki missing from the result counts as not writable.
        val mayWriteTableOfContent = authorizationService
            .mayWriteWikis(setOf(wikiId), authContext.user)
            .getOrDefault(wikiId, false)

        return TableOfContentsDto(
            wikiId,
            wiki.title,
            mayWriteTableOfContent,
            maxChapterDepth,
            tableOfContentsService.getSortedTOCElements(wikiId, wikiId, authContext)
        )
    }

    fun update(
        wikiId: WikiId,
        updatedItems: List<UpdateTableOfContentsElement>,
        authContext: AuthContext
    ): TableOfContentsDto {
        authContext.checkWriteWiki(wikiId)
        tableOfContentsService.update(wikiId, updatedItems, authContext.user, maxChapterDepth)
        // The table is re-read after writing, so the response shows the stored state and the
        // caller's current write flag.
        return read(wikiId, authContext)
    }
}
