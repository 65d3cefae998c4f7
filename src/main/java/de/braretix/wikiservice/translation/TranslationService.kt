/*
 * Translates the annotated text fields of model objects through a translation provider, and caches
 * both the translations and each item's detected original language in two repositories. A call to
 * translate goes through doTranslate, which reads stored original languages and then collects
 * field texts by reflection with per-property handlers. getTranslation serves those texts from the
 * database where every field is stored, sends the rest to the provider and saves the results.
 * Handlers then rebuild each property value on a shallow copy. The event listeners delete the
 * stored rows of an item, so the next request for it is translated again.
 */
package de.braretix.wikiservice.translation

import de.braretix.wikiservice.model.ArticleDeletedEvent
import de.braretix.wikiservice.model.ChapterModifiedEvent
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiModifiedEvent
import de.braretix.wikiservice.persistence.OriginalLanguageRepository
import de.braretix.wikiservice.persistence.TranslationRepository
import de.braretix.wikiservice.persistence.model.DbOriginalLanguage
import de.braretix.wikiservice.persistence.model.DbTranslation
import de.braretix.wikiservice.translation.annotation.TranslatableField
import de.braretix.wikiservice.translation.handler.TranslationHandler
import de.braretix.wikiservice.translation.model.TranslatableText
import de.braretix.wikiservice.translation.model.TranslationContext
import de.braretix.wikiservice.translation.model.TranslationErrorCode
import de.braretix.wikiservice.translation.model.TranslationException
import de.braretix.wikiservice.translation.model.TranslationMetaData
import de.braretix.wikiservice.translation.model.TranslationResult
import de.braretix.wikiservice.util.setField
import java.util.UUID
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import org.slf4j.LoggerFactory
import org.springframework.context.event.EventListener
import org.springframework.scheduling.annotation.Async
import org.springframework.stereotype.Service
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.annotation.Transactional
import org.springframework.transaction.support.TransactionTemplate

/**
 * Spring service that works on every text under the item's translationId. That ID is the key in
 * both repositories and in the provider's results.
 */
@Service
class TranslationService(
    private val translationProvider: TranslationProvider,
    private val translationRepository: TranslationRepository,
    private val originalLanguageRepository: OriginalLanguageRepository,
    private val transactionManager: PlatformTransactionManager
) {

    /**
     * Translates a [Translatable] object into the [targetLanguage]. See [translate] method for more details.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Translatable<out T>> translate(model: T, targetLanguage: String?, tenantId: TenantId): T {
        // Wraps the model in a one-element list. The list overload returns one entry per input in
        // the same order, so first() is the result for this model.
        return translate(listOf(model), targetLanguage, tenantId).first()
    }

    /**
     * Translates the fields in the [models] with the annotation [TranslatableField] into the given [targetLanguage]. If
     * [targetLanguage] is `null`, the models are returned unchanged. Translated models are returned as shallow copies
     * with the translated texts; the fields of the original objects stay unchanged.
     *
     * First, the database is checked if any [Translatable] object has already been translated with the given
     * [targetLanguage]. For the objects that haven't been translated yet, they will get translated by calling the
     * translation provider. After that, the translated content will be written into the database (if the detected
     * source language differs from the target language). The detected original languages of the [Translatable]
     * objects that haven't been translated yet will be saved in the database.
     *
     * The target language, the detected source language and the original model are stored in the
     * [Translatable.translationMetaData] of the returned copy.
     *
     * Cases where the original instance is returned (translation is not needed/possible/enabled):
     *  * Translation is disabled for the tenant
     *  * The original source language and target language are identical
     *  * An exception was thrown while translating; the error code is stored in the translation meta data
     *
     */
    fun <T : Translatable<out T>> translate(models: List<T>, targetLanguage: String?, tenantId: TenantId): List<T> {
        if (targetLanguage == null) {
            // no translation required
            return models
        }

        return try {
            doTranslate(models, targetLanguage, tenantId)
        } catch (e: TranslationException) {
            // Provider errors set metadata on the original input objects, with no detected
            // language and no original model, and the originals are returned.
            models.forEach { it.translationMetaData = TranslationMetaData(targetLanguage, null, null, e.errorCode) }
            models
        } catch (e: Throwable) {
            // Any other failure, including the IllegalStateException from checkNotNull in
            // doTranslate, is logged with the item IDs and marked UNKNOWN_ERROR.
            LOG.error(
                "Failed to translate models with IDs {}. Returning the original instance.",
                models.map { it.translationId() },
                e
            )
            models.forEach {
                it.translationMetaData =
                    TranslationMetaData(targetLanguage, null, null, TranslationErrorCode.UNKNOWN_ERROR)
            }
            models
        }
    }

    /**
     * Version IDs are converted to strings because both repositories key their rows by the string
     * form of the ID.
     */
    @Async
    @EventListener
    @Transactional
    internal fun handleArticleVersionDeleted(evt: ArticleDeletedEvent) =
        deleteTranslations(evt.articleVersionIds.mapTo(mutableSetOf()) { it.toString() })

    @Async
    @EventListener
    @Transactional
    internal fun handleChapterModified(evt: ChapterModifiedEvent) = deleteTranslations(evt.id)

    @Async
    @EventListener
    @Transactional
    internal fun handleArticleVersionDeleted(evt: ChapterModifiedEvent) = deleteTranslations(evt.id)

    @Async
    @EventListener
    @Transactional
    internal fun handleWikiModified(evt: WikiModifiedEvent) = deleteTranslations(evt.id)

    private fun deleteTranslations(id: ItemId) = deleteTranslations(setOf(id.toString()))

    /**
     * Removes the original-language row and the translation rows in every language for each ID. It
     * runs inside the caller's transaction.
     */
    private fun deleteTranslations(ids: Set<String>) = run {
        LOG.info("Deleting translations in the database for item IDs: {}", ids)
        originalLanguageRepository.deleteAllById(ids)
        translationRepository.deleteByItemIdIn(ids)
    }

    /**
     * Builds one combined fieldId-to-text map per model from all annotated properties. Keys from
     * later properties overwrite equal keys from earlier ones, so handlers are expected to produce
     * distinct field IDs.
     */
    private fun <T : Translatable<out T>> getTranslatableText(models: Collection<T>): List<TranslatableTextResult<T>> {
        return models.map { model ->

            val translationItemId: String = model.translationId()
            val translatable = linkedMapOf<String, String>()
            val propToHandler = mutableMapOf<KProperty<*>, TranslationHandler<Any?>>()

            for ((prop, translatableAnnotation) in getTranslatableFieldProps(model)) {

                // Makes private properties readable by the getter call below.
                prop.isAccessible = true
                val raw = prop.getter.call(model)

                @Suppress("UNCHECKED_CAST")
                val handler: TranslationHandler<Any?> =
                    translatableAnnotation.handler.createInstance() as TranslationHandler<Any?>

                handler.init(
                    raw, TranslationContext(
                        model, translationItemId, model::class.java, prop.name, translatableAnnotation.value
                    )
                )

                val translatableData = handler.getTranslatableData()
                // Properties with nothing to translate get no handler, so the copy keeps their
                // original value.
                if (translatableData.isNotEmpty()) {
                    translatable.putAll(translatableData)
                    propToHandler[prop] = handler
                }
            }

            TranslatableTextResult(
                translationItemId, model, TranslatableText(translationItemId, translatable), propToHandler
            )
        }
    }

    private fun <T : Translatable<out T>> doTranslate(
        models: List<T>,
        targetLanguage: String,
        tenantId: TenantId
    ): List<T> {

        // When translation is disabled for the tenant, the originals come back without any
        // metadata being set.
        if (!translationProvider.isTranslationEnabled(tenantId)) {
            return models
        }

        // Both DB lookups and the saved rows use the standardized code. If the code cannot be
        // standardized, checkNotNull throws, and translate reports that as UNKNOWN_ERROR.
        val standardizeTargetLanguage = checkNotNull(DeepLTranslationProvider.standardizeLanguageCode(targetLanguage))

        // For duplicate IDs, associateBy keeps the last model. The final mapping below still gives
        // every duplicate the same copy.
        val originalModels: Map<String, T> = models.associateBy { it.translationId() }

        // Items without a stored row are missing from this map, so their lookup is null and they
        // always count as needing translation.
        val sourceLanguages: Map<String, String> =
            originalLanguageRepository.findAllById(models.map { it.translationId() })
                .associate { it.itemId to it.language }

        // If an item's stored original language equals the standardized target, the item is
        // dropped here and returned unchanged with no new metadata.
        val modelsToTranslate = originalModels.filter { (itemId, _) ->
            (standardizeTargetLanguage != sourceLanguages[itemId]).also { translationNeeded ->
                if (!translationNeeded) {
                    LOG.debug("Target language '${standardizeTargetLanguage}' is the original language of $itemId. Nothing to translate.")
                }
            }
        }

        // Models without any translatable text are dropped here, so they also come back as the
        // original instances.
        val translatableTextResults =
            getTranslatableText(modelsToTranslate.values).filter { it.translatableText.text.isNotEmpty() }

        val translationResults: Map<String, TranslationResult> =
            getTranslation(translatableTextResults.map { it.translatableText }, standardizeTargetLanguage, sourceLanguages,tenantId)

        val translatedResults = translatableTextResults.map { result ->
            val translationResult = translationResults[result.id]
            when {
                // getTranslation returns an entry for each text it receives, so this branch is
                // only a guard. It sets the error on the original object, not on a copy.
                translationResult == null -> {
                    LOG.error("Illegal State, no TranslationResult found for ${result.id}. Return UNKNOWN_ERROR.")
                    result.model.translationMetaData =
                        TranslationMetaData(targetLanguage, null, null, TranslationErrorCode.UNKNOWN_ERROR)
                    result.model
                }

                else -> {
                    // Handlers rebuild their property value from the item's whole translated map.
                    // setField writes the value into the copy, so the original object is left
                    // unchanged.
                    val copy = result.model.shallowCopy()

                    result.propsToHandler.forEach { (prop, handler) ->
                        val translatedValue = handler.getTranslation(translationResult.translatedText)
                        setField(copy, prop, translatedValue)
                    }

                    // Success metadata holds the standardized target and a reference to the
                    // untranslated model.
                    copy.translationMetaData = TranslationMetaData(
                        standardizeTargetLanguage, translationResult.detectedSourceLanguage, result.model
                    )

                    copy
                }
            }
        }

        val translatedModels = translatedResults.associateBy { it.translationId() }
        // Keeps the input order, and falls back to the original instance for every model that was
        // not translated.
        return models.map { translatedModels[it.translationId()] ?: it }
    }

    /**
     * Reads from the database first and calls the provider only for items that are missing or
     * incomplete there. Passing null as the source language leaves language detection to the
     * provider.
     */
    private fun getTranslation(
        text: List<TranslatableText>,
        targetLanguage: String,
        sourceLanguages: Map<String, String>,
        tenantId: TenantId
    ): Map<String, TranslationResult> {

        if (text.isEmpty()) {
            return emptyMap()
        }

        val translationFromDB = getTranslationFromDB(text, targetLanguage, sourceLanguages)
            .associateBy { it.translationId }

        if (LOG.isDebugEnabled && translationFromDB.isNotEmpty()) {
            LOG.debug("Translations for '$targetLanguage' of items ${translationFromDB.keys} found in DB.")
        }

        // An item counts as cached only when getTranslationFromDB returned it.
        val missingTranslations = text.filter { !translationFromDB.containsKey(it.translationId) }
        if (missingTranslations.isEmpty()) {
            return translationFromDB
        }

        LOG.debug(
            "Translations for '{}' of items {} not in DB. They will be translated now.",
            targetLanguage,
            missingTranslations.map { it.translationId })

        val translationResults: List<TranslationResult> =
            translationProvider.translate(missingTranslations, null, targetLanguage, tenantId)

        // Detected languages are stored for every provider result. An item whose text already is
        // in the target language still gets its original-language row, so later calls skip it in
        // doTranslate.
        saveDetectedOriginalLanguageIntoDB(translationResults)

        // Results whose detected language equals the target are not stored as translations.
        val usedTranslationFromTranslationProvider =
            translationResults.filter { it.detectedSourceLanguage != targetLanguage }

        saveTranslationIntoDB(usedTranslationFromTranslationProvider, targetLanguage)

        val translationFromProvider = usedTranslationFromTranslationProvider.associateBy { it.translationId }

        // Takes results in this order: database, then provider, then the untranslated text
        // labelled with the target language. For example, a German item requested in German gets
        // its own text from the fallback and still produces a copy.
        return text.map { item: TranslatableText ->
            translationFromDB[item.translationId]
                ?: translationFromProvider[item.translationId]
                ?: TranslationResult(
                    item.translationId, item.text, targetLanguage
                )
        }.associateBy { it.translationId }
    }

    /**
     * Groups stored rows by item into fieldId-to-text maps. Example: the current text has fields a
     * and b, but the DB holds only a, so the item is excluded and goes to the provider. The save
     * that follows then replaces all of its rows.
     */
    private fun getTranslationFromDB(
        text: List<TranslatableText>, targetLanguage: String, sourceLanguages: Map<String, String>
    ): List<TranslationResult> {
        val textById = text.associateBy { it.translationId }

        val translationsByItem =
            translationRepository.findByLanguageAndItemIdIn(targetLanguage, textById.keys).groupBy { it.itemId }
                .mapValues { (_, translations: List<DbTranslation>) ->
                    translations.associate { it.fieldId to it.text }
                }

        return translationsByItem
            // check that all translatable field IDs exist for the given item
            .filter { (itemId, translation: Map<String, String>) ->
                val fieldIds = textById[itemId]?.text?.keys
                // Stored extra fields that the model no longer has do not exclude an item.
                fieldIds != null && translation.keys.containsAll(fieldIds)
            }.map { (itemId, translated: Map<String, String>) ->
                TranslationResult(itemId, translated, sourceLanguages[itemId])
            }
    }

    private fun saveDetectedOriginalLanguageIntoDB(translationResults: List<TranslationResult>) {
        // Runs in its own transaction through TransactionTemplate, separate from any transaction
        // the caller holds.
        TransactionTemplate(transactionManager).execute {
            val ids = translationResults.map { it.translationId }
            LOG.debug("Save detected original language for items {} into the DB.", ids)
            originalLanguageRepository.deleteAllById(ids)
            // Flushing the deletes first keeps the new rows with the same item IDs from clashing
            // with deletes still pending.
            originalLanguageRepository.flush()
            originalLanguageRepository.saveAll(translationResults.mapNotNull {
                // A result whose language cannot be standardized gets no new row, although its old
                // row was still deleted.
                DeepLTranslationProvider.standardizeLanguageCode(it.detectedSourceLanguage)?.let { detectedLang ->
                    DbOriginalLanguage(
                        it.translationId, detectedLang
                    )
                }
            })
        }
    }

    private fun saveTranslationIntoDB(translationResults: List<TranslationResult>, targetLanguage: String) {
        // Runs in its own transaction. It replaces only this target language's rows for the given
        // items and leaves other languages intact.
        TransactionTemplate(transactionManager).execute {

            val ids = translationResults.mapTo(mutableSetOf()) { it.translationId }
            LOG.debug(
                "Save translations for target language '{}' for items {} into DB.", targetLanguage, ids
            )

            translationRepository.deleteByLanguageAndItemIdIn(targetLanguage, ids)
            translationRepository.flush()
            translationRepository.saveAll(translationResults.flatMap { it.toDBTranslations(targetLanguage) })
        }
    }

    companion object {

        private val LOG = LoggerFactory.getLogger(TranslationService::class.java)

        internal fun TranslationResult.toDBTranslations(targetLanguage: String): List<DbTranslation> {
            // Writes one row per translated field, each with a new random UUID as its key.
            return translatedText.map { DbTranslation(UUID.randomUUID(), translationId, it.key, targetLanguage, it.value) }
        }

        /**
         * Keeps each model together with its extracted text and the handlers needed to write
         * translations back into a copy.
         */
        private data class TranslatableTextResult<T>(
            val id: String,
            val model: T,
            val translatableText: TranslatableText,
            val propsToHandler: Map<KProperty<*>, TranslationHandler<Any?>>
        )

        /**
         * Sorting by property name fixes the handler order, and with it the insertion order of the
         * combined text map.
         */
        private fun getTranslatableFieldProps(model: Any): List<Pair<KProperty1<out Any, *>, TranslatableField>> {
            return model::class.memberProperties.mapNotNull { prop ->
                // the annotation may sit on the property, its getter, the backing field or the constructor parameter
                val annotation = prop.findAnnotation<TranslatableField>()
                    ?: prop.getter.findAnnotation<TranslatableField>()
                    ?: prop.javaField?.getAnnotation(TranslatableField::class.java)
                    ?: (prop.javaField?.declaringClass ?: prop.javaGetter?.declaringClass)?.kotlin?.primaryConstructor
                        ?.parameters?.firstOrNull { p -> p.name == prop.name }
                        ?.findAnnotation<TranslatableField>()

                // Properties without the annotation are skipped.
                if (annotation == null) null else prop to annotation
            }.sortedBy { it.first.name }
        }
    }
}
