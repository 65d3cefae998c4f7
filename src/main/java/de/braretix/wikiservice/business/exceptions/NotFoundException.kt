/*
 * The open base lets a handler catch every not-found case at once. The subclasses only build
 * messages from the id that was looked up.
 */
package de.braretix.wikiservice.business.exceptions

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId

/**
 * An item that does not exist or is deleted; answers 404.
 */
open class NotFoundException(message: String) : RuntimeException(message)

class ArticleNotFoundException(articleId: ArticleId) : NotFoundException("Article $articleId not found")

/**
 * The primary constructor takes any message. The two secondary constructors give either a generic
 * text or one naming the version id.
 */
class ArticleVersionNotFoundException(message: String) : NotFoundException(message) {
    constructor() : this("Article version not found")
    constructor(versionId: ArticleVersionId) : this("Article version $versionId not found")
}

class ChapterNotFoundException(id: ChapterId) : NotFoundException("Chapter $id not found")

class WikiNotFoundException(id: WikiId) : NotFoundException("Wiki $id not found")

class ParentNotFoundException(id: ParentId) : NotFoundException("Parent $id not found")
