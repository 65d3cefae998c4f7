package de.braretix.wikiservice.application.model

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
     * Secondary constructor for the JPQL projection, holding raw UUIDs and the parent's IdType, combined
     * into a ParentId by parentIdOf.
     */
    constructor(
        id: UUID,
        wikiId: UUID,
        parentId: UUID,
        parentType: IdType,
        title: String
    ) : this(ArticleId(id), WikiId(wikiId), parentIdOf(parentId, parentType), title)
}
