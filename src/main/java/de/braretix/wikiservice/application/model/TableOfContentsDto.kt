/*
 * Carries one wiki's table of contents for the API, with an edit flag, a maximum chapter depth and
 * optional translation metadata typed to this DTO.
 */
package de.braretix.wikiservice.application.model

import de.braretix.wikiservice.business.model.TableOfContentsElement
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.model.TranslationMetaData

import io.swagger.v3.oas.annotations.media.Schema

data class TableOfContentsDto(
    val wikiId: WikiId,
    val title: String,
    val mayEdit: Boolean,
    val maxChapterDepth: Int,
    val items: List<TableOfContentsElement>,
    @field:Schema(required = true) val translationMetaData: TranslationMetaData<TableOfContentsDto>?
)
