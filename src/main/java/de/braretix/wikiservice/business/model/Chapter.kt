/*
 * Holds one wiki chapter: its wiki, parent, title, modifying profile, optional deletion id and
 * position, and timestamps, filling the Ancestor, Translatable and Positioned contracts through
 * overridden properties.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.Translatable
import de.braretix.wikiservice.translation.annotation.TranslatableField
import de.braretix.wikiservice.translation.model.TranslationMetaData
import java.time.Instant

data class Chapter(
    override var id: ChapterId,
    var wikiId: WikiId,
    var parentId: ParentId,
    @TranslatableField
    override var title: String,
    var modifiedBy: ProfileId,
    val deletionId: DeletionId? = null,
    override var relativePosition: Int? = null,
    val createdAt: Instant,
    val updatedAt: Instant,
    override var translationMetaData: TranslationMetaData<Chapter>? = null,
) : Ancestor, Translatable<Chapter>, Positioned {
    /**
     * Translations are keyed by the chapter id's string form.
     */
    override fun translationId() = id.toString()

    /**
     * copy() without arguments gives a new Chapter with equal field values; referenced objects
     * such as translationMetaData are shared, not duplicated.
     */
    override fun shallowCopy(): Chapter {
        return copy()
    }
}
