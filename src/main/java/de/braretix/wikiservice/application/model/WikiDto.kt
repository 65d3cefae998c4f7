/*
 * Builds the API view of a wiki from the business Wiki, adding the caller's manager and writer
 * flags, the subscription state and the editor profile, none of which the Wiki itself supplies.
 * The companion has two forms: a plain function that only delegates, and a Kotlin extension that
 * does the copying. Translation metadata is converted by applying the same extension to the
 * wrapped source wiki.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.model.DriveDocumentId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.model.TranslationMetaData
import de.braretix.wikiservice.translation.model.TranslationMetaData.Companion.map
import io.swagger.v3.oas.annotations.media.Schema
import java.time.Instant

data class WikiDto(
    val id: WikiId,
    val title: String,
    val description: String,
    @field:Schema(required = true)
    val coverImageDocumentId: DriveDocumentId?,
    val isManager: Boolean,
    val isWriter: Boolean,
    val subscriptionState: SubscriptionState,
    val tenantId: TenantId,
    val createdAt: Instant,
    val updatedAt: Instant,
    val updatedBy: ProfileDto,

    @field:Schema(required = true)
    val translationMetaData: TranslationMetaData<WikiDto>?,
) {
    companion object {
        /**
         * The JvmName is needed because this function and the extension below would otherwise
         * compile to the same static signature with a Wiki as the first parameter.
         */
        @JvmName("toDtoOf")
        fun toDto(wiki: Wiki, editor: ProfileDto, isManager: Boolean, isWriter: Boolean, subscriptionState: SubscriptionState) =
            wiki.toDto(editor, isManager, isWriter, subscriptionState)

        fun Wiki.toDto(
            editor: ProfileDto,
            isManager: Boolean,
            isWriter: Boolean,
            subscriptionState: SubscriptionState,
        ): WikiDto {
            return WikiDto(
                id = id,
                title = title,
                description = description,
                coverImageDocumentId = coverImageDocumentId,
                isManager = isManager,
                isWriter = isWriter,
                subscriptionState = subscriptionState,
                tenantId = tenantId,
                createdAt = createdAt,
                updatedAt = updatedAt,
                updatedBy = editor,
                // the untranslated source wiki is converted with the same editor and permissions
                translationMetaData = translationMetaData?.map {
                    // The wrapped value is itself a Wiki, so this recursive call also converts
                    // that wiki's own translation metadata. Null metadata on the outer wiki skips
                    // this call and yields null.
                    it.toDto(editor, isManager, isWriter, subscriptionState)
                },
            )
        }
    }
}
