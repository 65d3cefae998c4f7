package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.util.parentIdOf

import jakarta.persistence.AttributeOverride
import jakarta.persistence.Column
import jakarta.persistence.Embedded
import jakarta.persistence.EmbeddedId
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated

import java.util.UUID

/**
 * Chapter is itself an Ancestor, so articles and other chapters can nest below it.
 */
@Entity
class Chapter(
    @EmbeddedId @AttributeOverride(
        name = "id",
        column = Column(name = "id")
    ) override var id: ChapterId,
    @Embedded @AttributeOverride(
        name = "id",
        column = Column(name = "wikiId")
    ) var wikiId: WikiId,
    parentId: ParentId,
    override var title: String,
    @Embedded @AttributeOverride(
        name = "id",
        column = Column(name = "modifiedBy")
    ) var modifiedBy: ProfileId,
    deletionId: DeletionId? = null,
    var relativePosition: Int? = null
) : Ancestor, DeletionFlagModel(deletionId) {
    companion object {
        val Chapter.parent
            @JvmStatic
            get() = parentIdOf(parentId, parentType)
    }

    /**
     * Stored by enum name; kept in step with parentId so that parent can rebuild the typed id.
     */
    @Enumerated(EnumType.STRING)
    var parentType: IdType = parentId.type()

    var parentId: UUID = parentId.id
}
