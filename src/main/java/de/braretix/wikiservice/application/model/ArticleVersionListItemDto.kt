/*
 * Turns an article version list item into a transfer object by copying its fields one to one and
 * adding the caller-supplied profile of the last editor.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.ArticleVersionListItem
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import io.swagger.v3.oas.annotations.media.Schema
import java.time.Instant

data class ArticleVersionListItemDto(
    val id: ArticleVersionId,
    val versionNumber: Int,
    val articleId: ArticleId,
    val title: String,
    val createdAt: Instant,
    val updatedAt: Instant,

    @field:Schema(required = true)
    val updatedBy: ProfileDto?,
) {
    companion object {
        /**
         * This distinct JVM name keeps it from clashing with the extension below, which has the
         * same static signature.
         */
        @JvmName("toDtoOf")
        fun toDto(item: ArticleVersionListItem, updatedBy: ProfileDto?) = item.toDto(updatedBy)

        fun ArticleVersionListItem.toDto(updatedBy: ProfileDto?) =
            ArticleVersionListItemDto(
                id,
                versionNumber,
                articleId,
                title,
                createdAt,
                updatedAt,
                updatedBy
            )
    }
}
