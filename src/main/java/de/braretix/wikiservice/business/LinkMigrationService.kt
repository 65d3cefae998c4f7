/*
 * Rewrites absolute http or https links that point at a given host into root-relative paths inside
 * stored article content held as JSON text. relativizeLinks walks article ids page by page,
 * collects each article's latest published and draft versions, and passes each one to
 * maybeRelativize. maybeRelativize runs relativizeLinksInArticle over the content and saves the
 * version only when the result differs. relativizeLinksInArticle edits link marks on text nodes
 * and links on images in place, and relativizeIfHostMatches decides for each href whether and how
 * to rewrite it.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.persistence.ArticleVersionRepository
import de.braretix.wikiservice.persistence.LinkMigrationRepository
import de.braretix.wikiservice.persistence.model.DbArticleVersion
import de.braretix.wikiservice.prosemirror.forEachImage
import de.braretix.wikiservice.prosemirror.forEachTextNodeWithLinkMark
import jakarta.transaction.Transactional
import java.net.URI
import java.net.URISyntaxException
import java.util.Optional
import org.slf4j.LoggerFactory
import org.springframework.data.domain.PageRequest
import org.springframework.data.domain.Sort
import org.springframework.stereotype.Service
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

@Service
class LinkMigrationService(
    private val articleVersionRepository: ArticleVersionRepository,
    private val linkMigrationRepository: LinkMigrationRepository,
) {

    /**
     * Content is parsed into plain maps and lists, so keys this code does not touch are written
     * back unchanged.
     */
    private val mapper: JsonMapper = JsonMapper.builder().addModule(KotlinModule.Builder().build()).build()

    /**
     * Runs outside a transaction, so each changed version is saved in a transaction of its own and
     * a failing save neither stops the loop nor rolls back the versions already migrated.
     */
    @Transactional(Transactional.TxType.NOT_SUPPORTED)
    fun relativizeLinks(oldURL: URI) {
        LOG.info("Starting Link Migration")
        var page = 0
        var totalMigrations = 0
        var totalErrors = 0
        while (true) {
            // Pages hold 100 article ids ordered by createdAt, which keeps page boundaries stable
            // from one query to the next.
            val ids = linkMigrationRepository.findAllArticleIds(PageRequest.of(page, 100, Sort.by(Sort.Direction.ASC, "createdAt")))
            if (ids.isEmpty) break
            val versionsToMigrate =
                articleVersionRepository.findLatestPublishedArticleVersionsByArticleIds(ids.toSet()).values +
                        articleVersionRepository.findDraftArticleVersionsByArticleIds(ids.toSet()).values
            for (version in versionsToMigrate) {
                try {
                    LOG.info("LinkMigration: Migrating Version " + version.id)
                    maybeRelativize(version, oldURL)
                    totalMigrations += 1
                } catch (e: Throwable) {
                    LOG.error("LinkMigration error", e)
                    totalErrors += 1
                }
            }
            // The next page comes from the number of the returned page, and the loop stops when a
            // page comes back empty.
            page = ids.number + 1
            // totalMigrations counts every version, published or draft, that finished without an
            // exception, whether or not it changed.
            LOG.info("LinkMigration: migrated ${ids.number + 1}/${ids.totalPages} pages and ${totalMigrations}/${ids.totalElements} articles")
        }
        LOG.info("Link Migration Finished: OKAY:$totalMigrations ERROR:$totalErrors")
    }

    private fun maybeRelativize(
        version: DbArticleVersion?,
        oldURL: URI,
    ) {
        // A null version is skipped without an error and still counts as migrated.
        if (version == null) return
        val oldJSON = version.content
        val newJSON = relativizeLinksInArticle(oldJSON, oldURL)
        // This compares strings, so content whose original formatting differs from the mapper's
        // output is saved even when no link changed.
        if (oldJSON != newJSON) {
            version.content = newJSON
            articleVersionRepository.save(version)
            // Flushing sends the update at once, so a database error is raised inside this
            // version's try block.
            articleVersionRepository.flush()
        }
    }

    fun relativizeLinksInArticle(
        oldJSON: String,
        oldURL: URI,
    ): String {
        val json = mapper.readValue(oldJSON, Map::class.java) as MutableMap<String, Any>
        forEachTextNodeWithLinkMark(json) { node ->
            val link = (node["marks"] as List<MutableMap<String, Any>>).lastOrNull { mark -> mark["type"] == "link" } ?: return@forEachTextNodeWithLinkMark
            val linkText = node["text"]
            val attrs = link["attrs"] as MutableMap<String, Any>
            val href = attrs["href"] as String
            val title = attrs["title"] as String?
            relativizeIfHostMatches(oldURL.host, href).ifPresent { url ->
                if (title == href) {
                    attrs["title"] = url
                }
                if (linkText == href) {
                    node["text"] = url
                }
                attrs["href"] = url
            }
        }
        forEachImage(json) { node ->
            val attrs = node["attrs"] as MutableMap<String, Any>
            // Images without a link map or without a string href are left alone.
            val link = attrs["link"] as? MutableMap<String, Any> ?: return@forEachImage
            val href = link["href"] as? String ?: return@forEachImage
            relativizeIfHostMatches(oldURL.host, href).ifPresent { url ->
                link["href"] = url
            }
        }
        return mapper.writeValueAsString(json)
    }

    fun relativizeIfHostMatches(expectedHost: String, href: String): Optional<String> {
        val hrefURI: URI
        try {
            hrefURI = URI(href)
        } catch (ex: URISyntaxException) {
            LOG.error("Could not generate URI from $href", ex)
            return Optional.empty()
        }
        // Relative hrefs have no scheme, so they fail this check and come back empty, including
        // links that were already migrated.
        if (!hrefURI.scheme.equals("http", ignoreCase = true) && !hrefURI.scheme.equals("https", ignoreCase = true)) return Optional.empty()
        if (hrefURI.userInfo != null) return Optional.empty()
        // -1 means the link has no explicit port
        if (hrefURI.port != -1) return Optional.empty()
        if (!hrefURI.host.equals(expectedHost, ignoreCase = true)) return Optional.empty()
        // The base keeps only the scheme and host, so the relative part holds the path, query and
        // fragment.
        val uri = URI(hrefURI.scheme + "://" + hrefURI.host + "/")
        val relativeHref = uri.relativize(hrefURI).toString()
        // relativize returns the href unchanged when its path does not start under the base's "/",
        // for example a bare host with an empty path, and such links stay absolute.
        if (relativeHref == hrefURI.toString()) return Optional.empty()
        // relativize drops the leading slash, so a path of /a/b becomes a/b and is returned as
        // /a/b, and a link to the root gives "" and is returned as /.
        return Optional.of(if (relativeHref.startsWith("/")) relativeHref else "/$relativeHref")
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(LinkMigrationService::class.java)
    }
}
