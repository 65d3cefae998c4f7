package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.ArticleId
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

import java.time.Clock
import java.time.Instant
import java.util.UUID

@Entity
class Article(
    @EmbeddedId @AttributeOverride(
        name = "id",
        column = Column(name = "id")
    ) var id: ArticleId,
    @Embedded @AttributeOverride(
        name = "id",
        column = Column(name = "wikiId")
    ) var wikiId: WikiId,
    // without an explicit parent the article sits directly below the wiki
    parentId: ParentId = wikiId,
    var editingStartedAt: Instant? = null,
    @Embedded @AttributeOverride(
        name = "id",
        column = Column(name = "editingStartedBy")
    ) var editingStartedBy: ProfileId? = null,
    deletionId: DeletionId? = null,
    var relativePosition: Int? = null,
    @Embedded @AttributeOverride(
        name = "id",
        column = Column(name = "contactPerson")
    ) var contactPerson: ProfileId? = null,
) : DeletionFlagModel(deletionId) {
    companion object {
        /**
         * Rebuilds the typed parent id from the two stored columns, so both must always be set
         * together.
         */
        val Article.parent
            @JvmStatic
            get() = parentIdOf(parentId, parentType)

        /**
         * True when editing never started or the start plus maxEditingTokenDuration seconds lies
         * before the clock's now; e.g. start 10:00, duration 300 gives expiry after 10:05.
         */
        fun Article.isEditTokenExpired(clock: Clock, maxEditingTokenDuration: Long) =
            editingStartedAt?.let { startedAt ->
                Instant.ofEpochMilli(clock.millis()) > startedAt.plusSeconds(maxEditingTokenDuration)
            } ?: true
    }

    /**
     * Stored as the enum name, so renaming an IdType constant breaks existing rows.
     */
    @Enumerated(EnumType.STRING)
    var parentType: IdType = parentId.type()

    /**
     * Only the raw UUID is persisted; parentType is needed to tell which kind of parent it points
     * to.
     */
    var parentId: UUID = parentId.id
}
