package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.util.parentIdOf
import java.util.UUID

data class ArticleWithTitleDto (
    val id: ArticleId,
    val wikiId: WikiId,
    val parentId: ParentId,
    val title: String
) {
    /**
     * Secondary constructor for callers holding the parent as a raw UUID plus its IdType, combined
     * into a ParentId by parentIdOf.
     */
    constructor(
        id: ArticleId,
        wikiId: WikiId,
        parentId: UUID,
        parentType: IdType,
        title: String
    ) : this(id, wikiId, parentIdOf(parentId, parentType), title)
}
