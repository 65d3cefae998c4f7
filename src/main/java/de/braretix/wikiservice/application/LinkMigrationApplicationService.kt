package de.braretix.wikiservice.application

import de.braretix.wikiservice.business.LinkMigrationService
import de.braretix.wikiservice.prosemirror.util.addDefaultProtocol

import jakarta.transaction.Transactional

import java.net.URI

import org.springframework.stereotype.Service

@Service
class LinkMigrationApplicationService(private val linkMigrationService: LinkMigrationService) {

    /**
     * Rewrites wiki link attributes to relative URLs.
     * @param oldBase The base that should be removed
     */
    @Transactional
    fun relativizeLinks(oldBase: String) {
        // A protocol is added first when the input has none, so a bare host still parses into a
        // URI with a scheme that can be matched against stored links.
        val oldBaseURI = URI(addDefaultProtocol(oldBase))
        linkMigrationService.relativizeLinks(oldBaseURI)
    }
}
