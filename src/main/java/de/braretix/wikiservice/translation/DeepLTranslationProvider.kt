/*
 * Translates batches of texts through the DeepL API with a per-tenant API key learned from tenant
 * events on a Kafka topic. The listener adds, replaces or removes keys in a concurrent map, and
 * translate and isTranslationEnabled only read it. Each text is written as XML, translated with
 * XML tag handling, and parsed back into an ordered string map paired with its translation id.
 * Every failure is rethrown as a TranslationException carrying an error code.
 */
package de.braretix.wikiservice.translation

import com.deepl.api.AuthorizationException
import com.deepl.api.ConnectionException
import com.deepl.api.DeepLClient
import com.deepl.api.DeepLClientOptions
import com.deepl.api.LanguageCode
import com.deepl.api.NotFoundException
import com.deepl.api.QuotaExceededException
import com.deepl.api.TextTranslationOptions
import com.deepl.api.TooManyRequestsException

import de.braretix.wikiservice.kafka.model.KafkaTenant
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.translation.model.TranslatableText
import de.braretix.wikiservice.translation.model.TranslationErrorCode
import de.braretix.wikiservice.translation.model.TranslationException
import de.braretix.wikiservice.translation.model.TranslationResult
import de.braretix.wikiservice.util.filterAndLogDeserializationErrors

import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Service
import org.springframework.web.server.ContentTooLargeException

import tools.jackson.dataformat.xml.XmlMapper
import java.util.concurrent.ConcurrentHashMap

@Service
class DeepLTranslationProvider(
    /** The DeepL server; when unset the client picks api.deepl.com or api-free.deepl.com by the key. */
    @Value("\${just.deepl.serverUrl:#{null}}") private val serverUrl: String?,
) : TranslationProvider {

    /**
     * Written by the Kafka listener thread and read by translate callers, hence concurrent.
     */
    private val deepLAPIKeys = ConcurrentHashMap<TenantId, String>()

    @KafkaListener(
        id = "tenantsDeepLKeyConsumer",
        containerFactory = "tenantsDeeplKeyConsumerFactory",
        topics = [TOPIC],
        idIsGroup = false
    )
    fun onTenantChanged(records: ConsumerRecords<TenantId, KafkaTenant>) {
        // Records that failed to deserialize are dropped before the loop, and each remaining
        // record runs in its own runCatching, so one bad record does not stop the rest of the
        // batch.
        records.filterAndLogDeserializationErrors().forEach { record ->
            runCatching {
                val deepLKey = record.value()?.deeplKey
                /**
                 * A null record value or a tenant without a deeplKey removes the key, which
                 * disables translation for that tenant.
                 */
                if (deepLKey != null) {
                    deepLAPIKeys[record.key()] = deepLKey
                } else {
                    deepLAPIKeys.remove(record.key())
                }
            }.onFailure { e ->
                LOG.error("Unable to update DeepL API key for TenantId {} at offset {}.", record.key(), record.offset(), e)
            }
        }
    }

    override fun translate(
        texts: List<TranslatableText>,
        sourceLanguage: String?,
        targetLanguage: String,
        tenantId: TenantId,
    ): List<TranslationResult> {
        try {
            // IllegalStateException matches none of the specific cases below, so a missing key is
            // reported as PROVIDER_INTERNAL_ERROR.
            val deepLApiKey = deepLAPIKeys[tenantId] ?: throw IllegalStateException("No DeepL API key for tenantId $tenantId.")

            // A new client is built on each call, so a key replaced by the listener takes effect
            // on the next translation.
            val deepLClient = DeepLClient(deepLApiKey, DeepLClientOptions().also { it.setServerUrl(serverUrl) })
            // With tagHandling "xml", DeepL translates the element content but keeps the tags, so
            // the same mapper can parse the result back.
            val xmlTexts = texts.map { XML_MAPPER.writeValueAsString(it.text) }
            val options = TextTranslationOptions().apply {
                tagHandling = "xml"
            }
            val translations = deepLClient.translateText(
                xmlTexts,
                sourceLanguage,
                getDeepLSupportedTargetLanguage(targetLanguage),
                options
            )

            val mapType = XML_MAPPER.typeFactory.constructMapType(LinkedHashMap::class.java,
                String::class.java,
                String::class.java
            )
            // zip pairs each result with its input by position, so it relies on DeepL returning
            // one translation per text in input order; if the lengths differ, the extra items are
            // dropped.
            return texts.zip(translations).map { (translatableText, translationResult) ->
                val translatedText: LinkedHashMap<String, String> = XML_MAPPER.readValue(translationResult.text, mapType)
                TranslationResult(translatableText.translationId, translatedText, translationResult.detectedSourceLanguage)
            }
        } catch (e: Exception) {
            val errorCode = when (e) {
                is QuotaExceededException -> TranslationErrorCode.QUOTA_EXCEEDED
                is TooManyRequestsException -> TranslationErrorCode.TOO_MANY_REQUESTS
                is ConnectionException, is NotFoundException -> TranslationErrorCode.PROVIDER_UNAVAILABLE
                is AuthorizationException -> TranslationErrorCode.AUTHORIZATION_FAILED
                is ContentTooLargeException -> TranslationErrorCode.PAYLOAD_TOO_LARGE
                else -> TranslationErrorCode.PROVIDER_INTERNAL_ERROR
            }
            // Only unmapped exceptions are logged here; the others reach the caller through the
            // error code alone.
            if (errorCode == TranslationErrorCode.PROVIDER_INTERNAL_ERROR) {
                LOG.error("Internal error occurred while translating via DeepL", e)
            }
            throw TranslationException(
                errorCode,
                e.message,
                e
            )
        }
    }

    override fun isTranslationEnabled(tenantId: TenantId): Boolean {
        return deepLAPIKeys.containsKey(tenantId)
    }

    companion object {
        const val TOPIC: String = "just.tenants"

        fun standardizeLanguageCode(language: String?): String? = language?.let { LanguageCode.standardize(it) }

        /**
         * DeepL needs a regional variant for English and Portuguese targets. For example, "EN"
         * standardizes to "en" and becomes "en-US", while "de" passes through unchanged.
         */
        private fun getDeepLSupportedTargetLanguage(targetLanguage: String): String? {
            val standardizeLanguageCode = standardizeLanguageCode(targetLanguage)
            return if (standardizeLanguageCode == "en") {
                "en-US"
            } else if (standardizeLanguageCode == "pt") {
                "pt-PT"
            } else {
                standardizeLanguageCode
            }
        }

        private val LOG: Logger = LoggerFactory.getLogger(TranslationService::class.java)

        /**
         * One mapper is shared by all translate calls and is never reconfigured after it is
         * created.
         */
        internal val XML_MAPPER = XmlMapper()
    }
}
