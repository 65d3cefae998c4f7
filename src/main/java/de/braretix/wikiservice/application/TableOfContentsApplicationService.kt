/*
 * Reads and updates the table of contents of a wiki, or of the part below one chapter, after
 * checking read or write access on the AuthContext. A wiki read can translate the title and the
 * elements. When a language is given, it also adds metadata that holds the untranslated table
 * alongside the translated one. Both update overloads pass the configured nesting depth to
 * TableOfContentsService. The first update returns a fresh untranslated read, and the second
 * returns the service's Boolean.
 */
package de.braretix.wikiservice.application

import de.braretix.wikiservice.application.model.TableOfContentsDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.authorization.AuthorizationService
import de.braretix.wikiservice.business.ChapterService
import de.braretix.wikiservice.business.TableOfContentsService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.business.model.UpdateTableOfContentsElement
import de.braretix.wikiservice.graphql.generated.UpdateTableOfContentsInput
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.TranslationService
import de.braretix.wikiservice.translation.model.TranslationMetaData
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

/**
 * maxChapterDepth comes from service.maxChapterNestingDepth and is 5 when that property is unset.
 * It goes into every returned DTO and into each update.
 */
@Service
class TableOfContentsApplicationService(
    private val tableOfContentsService: TableOfContentsService,
    private val wikiService: WikiService,
    private val authorizationService: AuthorizationService,
    private val translationService: TranslationService,
    private val chapterService: ChapterService,
    @Value("\${service.maxChapterNestingDepth:5}")
    private val maxChapterDepth: Int
) {

    fun read(wikiId: WikiId, translationLanguage: String?, authContext: AuthContext): TableOfContentsDto {
        // Access is checked before the wiki is loaded or translated.
        authContext.checkReadWiki(wikiId)

        val wiki = translationService.translate(wikiService.read(wikiId), translationLanguage, authContext.tenantId)
        // A wiki that is missing from the returned map counts as not writable.
        val mayWriteWiki = authorizationService.mayWriteWikis(setOf(wikiId), authContext.user).getOrDefault(wikiId, false)

        // The wiki id is passed both as the root and as the wiki, so the whole tree is listed; the
        // chapter overload passes the chapter id as the root instead.
        val tableOfContentsElements =
            tableOfContentsService.getSortedTOCElements(wikiId, wikiId, translationLanguage, authContext)

        // The wiki's own translation error comes first. Otherwise the first element that has one
        // is used, and the result is null when none has.
        val errorCode = wiki.translationMetaData?.errorCode
            ?: tableOfContentsElements.firstNotNullOfOrNull { it.translationMetaData?.errorCode }

        // This is only built when a language was asked for; with a null language the metadata is
        // null.
        val translationMetaData = translationLanguage?.let {
            // If the translation carries no source data, the wiki as returned serves as the
            // untranslated version.
            val originalWiki = wiki.translationMetaData?.sourceData ?: wiki
            TranslationMetaData(
                targetLanguage = translationLanguage,
                sourceLanguage = wiki.translationMetaData?.sourceLanguage,
                sourceData = TableOfContentsDto(
                    wikiId = wikiId,
                    title = originalWiki.title,
                    maxChapterDepth = maxChapterDepth,
                    mayEdit = mayWriteWiki,
                    items = tableOfContentsElements.map { tocElement ->
                        tocElement.translationMetaData?.sourceData ?: tocElement
                    },
                    translationMetaData = null
                ),
                errorCode = errorCode
            )
        }

        return TableOfContentsDto(
            wikiId = wikiId,
            title = wiki.title,
            maxChapterDepth = maxChapterDepth,
            mayEdit = mayWriteWiki,
            items = tableOfContentsElements,
            translationMetaData = translationMetaData,
        )
    }

    /**
     * Reads the table of contents with no translation.
     */
    fun read(wikiId: WikiId, authContext: AuthContext): TableOfContentsDto = read(wikiId, null, authContext)

    fun update(
        wikiId: WikiId,
        updatedItems: List<UpdateTableOfContentsElement>,
        authContext: AuthContext
    ): TableOfContentsDto {
        authContext.checkWriteWiki(wikiId)

        tableOfContentsService.update(
            wikiId = wikiId,
            items = updatedItems,
            updater = authContext.user,
            maxChapterDepth = maxChapterDepth
        )

        // Reads the table again after the update, without translation, so the caller gets the
        // stored state.
        return read(wikiId, null, authContext)
    }

    /**
     * The part of the table of contents below a chapter, titled with the chapter.
     */
    fun read(chapterId: ChapterId, authContext: AuthContext): TableOfContentsDto {
        // The chapter is loaded before the access check because the wiki id to check comes from
        // the chapter.
        val chapter = chapterService.read(chapterId)
        authContext.checkReadWiki(chapter.wikiId)
        return TableOfContentsDto(
            wikiId = chapter.wikiId,
            title = chapter.title,
            mayEdit = authorizationService.mayWriteWiki(chapter.wikiId, authContext.user),
            maxChapterDepth = maxChapterDepth,
            items = tableOfContentsService.getSortedTOCElements(chapterId, chapter.wikiId, null, authContext),
            translationMetaData = null,
        )
    }

    fun update(input: UpdateTableOfContentsInput, authContext: AuthContext): Boolean {
        authContext.checkWriteWiki(input.wikiId)
        // Unlike the other update, this returns the service result directly and reads nothing
        // back.
        return tableOfContentsService.update(
            wikiId = input.wikiId,
            items = input.items.map { UpdateTableOfContentsElement(it.id, it.parentId) },
            updater = authContext.user,
            maxChapterDepth = maxChapterDepth,
        )
    }
}
