/*
 * Builds the API view of an article from a domain Article plus one chosen ArticleVersion,
 * combining article-level fields (ids, wiki, parent, creation time, editing lock) with
 * version-level fields (title, content, version number). Editing state is blanked when
 * Article.isEditTokenExpired reports the edit token as expired. When the version carries
 * translation metadata, its source version is turned into a nested ArticleDto that shares the same
 * article, profiles, user info and subscription state.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.Article
import de.braretix.wikiservice.business.model.ArticleVersion
import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.model.TranslationMetaData

import io.swagger.v3.oas.annotations.media.Schema

import java.time.Clock
import java.time.Instant

/**
 * The nullable fields marked required appear in the OpenAPI schema as always present, with null as
 * a valid value.
 */
data class ArticleDto(
    val id: ArticleId,
    val articleVersionId: ArticleVersionId,
    val versionNumber: Int,
    @field:Schema(required = true)
    val draftVersionId: ArticleVersionId?,
    val wikiId: WikiId,
    val parentId: ParentId,
    val title: String,
    val content: String,
    val textContent: String,
    val createdAt: Instant,
    val updatedAt: Instant,
    val updatedBy: ProfileDto,
    @field:Schema(required = true)
    val editingStartedAt: Instant?,
    @field:Schema(required = true)
    val editingStartedBy: ProfileDto?,
    val userInfo: UserInfoDto,
    val subscriptionState: SubscriptionState,
    @field:Schema(required = true)
    val translationMetaData: TranslationMetaData<ArticleDto>?,
) {
    companion object {
        /**
         * Both toDto functions compile to the same JVM signature, because the extension receiver
         * becomes the first parameter, so this one gets a distinct JVM name.
         */
        @JvmName("toDtoOf")
        fun toDto(
            article: Article, version: ArticleVersion, draftVersionId: ArticleVersionId?, clock: Clock,
            maxEditingTokenDuration: Long, updatedBy: ProfileDto, editingStartedBy: ProfileDto?,
            userInfo: UserInfoDto, subscriptionState: SubscriptionState,
        ) = article.toDto(
            version, draftVersionId, clock, maxEditingTokenDuration, updatedBy, editingStartedBy, userInfo, subscriptionState,
        )

        fun Article.toDto(
            version: ArticleVersion,
            draftVersionId: ArticleVersionId?,
            clock: Clock,
            maxEditingTokenDuration: Long,
            updatedBy: ProfileDto,
            editingStartedBy: ProfileDto?,
            userInfo: UserInfoDto,
            subscriptionState: SubscriptionState,
        ): ArticleDto {
            // Computed once and reused for the main DTO and any translation source DTO, so both
            // agree on whether editing is shown.
            val editTokenExpired = Article.isEditTokenExpired(this, clock, maxEditingTokenDuration)

            // Article-level fields come from the article and content fields from v. The other
            // values are captured from the enclosing call. checkNotNull throws
            // IllegalStateException if the version has no createdAt.
            fun fromVersion(v: ArticleVersion, article: Article, editingStartedAt: Instant?, editTokenExpired: Boolean, translationMetaData: TranslationMetaData<ArticleDto>? = null): ArticleDto =
                ArticleDto(
                    id = article.id,
                    articleVersionId = v.id,
                    versionNumber = v.versionNumber,
                    draftVersionId = draftVersionId,
                    wikiId = article.wikiId,
                    parentId = article.parentId,
                    title = v.title,
                    content = v.content,
                    textContent = v.textContent,
                    createdAt = article.createdAt,
                    updatedAt = checkNotNull(v.createdAt),
                    updatedBy = updatedBy,
                    // if edit token expired, just hide the editing flag
                    editingStartedAt = editingStartedAt,
                    editingStartedBy = if (editTokenExpired) {
                        null
                    } else {
                        editingStartedBy
                    },
                    userInfo = userInfo,
                    subscriptionState = subscriptionState,
                    translationMetaData = translationMetaData
                )

            // Clearing the timestamp here as well as the profile means an expired token leaves
            // both editing fields null.
            val editingStartedAt = if (editTokenExpired) {
                null
            } else {
                this.editingStartedAt
            }
            // sourceData is converted without passing translationMetaData, so the nested DTO's
            // translation metadata is null and nesting stops after one level. A null sourceData
            // stays null.
            fun TranslationMetaData<ArticleVersion>.toMetaDataWithSourceDto(): TranslationMetaData<ArticleDto> =
                TranslationMetaData(
                    targetLanguage = targetLanguage,
                    sourceLanguage = sourceLanguage,
                    sourceData = sourceData?.let { fromVersion(it, this@toDto, editingStartedAt, editTokenExpired) },
                    errorCode = errorCode,
                )
            // A version without translation metadata produces a DTO whose translationMetaData is
            // null.
            val translationMetaData = version.translationMetaData?.toMetaDataWithSourceDto()
            return fromVersion(version, this, editingStartedAt, editTokenExpired, translationMetaData)
        }
    }
}
