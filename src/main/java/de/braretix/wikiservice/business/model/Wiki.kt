/*
 * Holds a wiki's stored state and connects it to translation: title and description are marked as
 * translatable fields in order 1 and 2, and the wiki's id string serves as its translation key.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.DriveDocumentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.Translatable
import de.braretix.wikiservice.translation.annotation.TranslatableField
import de.braretix.wikiservice.translation.model.TranslationMetaData
import java.time.Instant

data class Wiki(
    override var id: WikiId,
    @TranslatableField(order = 1) override var title: String,
    @TranslatableField(order = 2) val description: String,
    val coverImageDocumentId: DriveDocumentId? = null,
    val tenantId: TenantId,
    val modifiedBy: ProfileId,
    val deletionId: DeletionId? = null,
    var createdAt: Instant,
    val updatedAt: Instant,
    override var translationMetaData: TranslationMetaData<Wiki>? = null
) : Ancestor, Translatable<Wiki> {
    override fun translationId(): String {
        return id.toString()
    }

    /**
     * copy() with no arguments duplicates only the top-level fields, so the new Wiki shares the
     * same translationMetaData object and other references with this one.
     */
    override fun shallowCopy(): Wiki {
        return this.copy()
    }
}
