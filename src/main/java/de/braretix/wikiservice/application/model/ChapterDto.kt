/*
 * Converts a business Chapter into the API's ChapterDto, combining it with separately supplied
 * content, editor profile, user info and subscription state. When the chapter carries translation
 * metadata, its source chapter is converted the same way, so the untranslated version is returned
 * as a nested ChapterDto.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.Chapter
import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.model.TranslationMetaData

import io.swagger.v3.oas.annotations.media.Schema

import java.time.Instant

/**
 * Marked required in the generated schema, so the field is always listed, but its value is null
 * when the chapter has no translation metadata.
 */
data class ChapterDto(
    val id: ChapterId,
    val wikiId: WikiId,
    val parentId: ParentId,
    val title: String,
    val content: ChapterContentDto,
    val createdAt: Instant,
    val updatedAt: Instant,
    val updatedBy: ProfileDto,
    val userInfo: UserInfoDto,
    val subscriptionState: SubscriptionState,
    @field:Schema(required = true)
    val translationMetaData: TranslationMetaData<ChapterDto>?,
) {
    companion object {
        /**
         * Gives the plain function its own JVM name, because it has the same JVM parameter types
         * as the Chapter.toDto extension below.
         */
        @JvmName("toDtoOf")
        fun toDto(
            chapter: Chapter, content: ChapterContentDto, updatedBy: ProfileDto, userInfo: UserInfoDto,
            subscriptionState: SubscriptionState,
        ) = chapter.toDto(content, updatedBy, userInfo, subscriptionState)

        /**
         * Recurses into the source chapter, reusing updatedBy, userInfo and subscriptionState.
         * Each content item is swapped for its own source item where one exists. For example,
         * items [A translated from A0, B untranslated] become [A0, B].
         */
        fun Chapter.toDto(
            content: ChapterContentDto,
            updatedBy: ProfileDto,
            userInfo: UserInfoDto,
            subscriptionState: SubscriptionState,
        ): ChapterDto = ChapterDto(
            id = id,
            wikiId = wikiId,
            parentId = parentId,
            title = title,
            content = content,
            createdAt = createdAt,
            updatedAt = updatedAt,
            updatedBy = updatedBy,
            userInfo = userInfo,
            subscriptionState = subscriptionState,
            translationMetaData = translationMetaData?.let { metaData ->
                TranslationMetaData(
                    targetLanguage = metaData.targetLanguage,
                    sourceLanguage = metaData.sourceLanguage,
                    // The untranslated chapter gets the untranslated table of contents items where available
                    sourceData = metaData.sourceData?.toDto(
                        content = content.copy(
                            items = content.items.map { item ->
                                item.translationMetaData?.sourceData ?: item
                            },
                        ),
                        updatedBy = updatedBy,
                        userInfo = userInfo,
                        subscriptionState = subscriptionState,
                    ),
                    errorCode = metaData.errorCode,
                )
            },
        )
    }
}
