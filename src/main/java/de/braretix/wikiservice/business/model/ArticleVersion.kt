/*
 * Holds one numbered article version and hands title, content and textContent, in that order, to
 * translation, with content going through the ProseMirror JSON handler; translation metadata is
 * carried as a mutable field.
 */
package de.braretix.wikiservice.business.model

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.translation.Translatable
import de.braretix.wikiservice.translation.annotation.TranslatableField
import de.braretix.wikiservice.translation.handler.ProseMirrorJsonTranslationHandler
import de.braretix.wikiservice.translation.model.TranslationMetaData
import java.time.Instant

data class ArticleVersion(
    val id: ArticleVersionId,
    val versionNumber: Int,
    val articleId: ArticleId,

    @TranslatableField(order = 1)
    val title: String,
    @TranslatableField(order = 2, handler = ProseMirrorJsonTranslationHandler::class)
    var content: String,
    @TranslatableField(order = 3)
    val textContent: String,

    val isDraft: Boolean,

    val modifiedBy: ProfileId,
    val createdAt: Instant,
    val updatedAt: Instant
) : Translatable<ArticleVersion> {

    override fun translationId(): String = id.toString()
    /**
     * Data-class copy() copies only constructor properties, so the copy's translationMetaData
     * starts out null.
     */
    override fun shallowCopy(): ArticleVersion = copy()

    /**
     * Declared outside the constructor, so it is left out of equals, hashCode, toString and copy.
     */
    override var translationMetaData: TranslationMetaData<ArticleVersion>? = null
}
