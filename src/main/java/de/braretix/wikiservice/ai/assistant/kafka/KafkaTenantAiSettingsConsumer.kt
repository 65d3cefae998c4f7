/*
 * Keeps one streaming chat model per tenant, built from tenant records read from Kafka, and hands
 * it out by tenant id. The listener takes batches and skips records that fail to deserialize. For
 * each remaining record it either builds a model from the tenant's LLM settings or drops that
 * tenant's entry. getStreamingChatModel returns null until a record with settings for that tenant
 * has been consumed.
 */
package de.braretix.wikiservice.ai.assistant.kafka

import de.braretix.wikiservice.ai.assistant.business.AiAssistantService
import de.braretix.wikiservice.kafka.model.KafkaTenant
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.util.filterAndLogDeserializationErrors

import dev.langchain4j.model.chat.StreamingChatModel
import dev.langchain4j.model.openaiofficial.OpenAiOfficialStreamingChatModel

import org.apache.kafka.clients.consumer.ConsumerRecords
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.kafka.annotation.KafkaListener
import org.springframework.stereotype.Service
import java.util.concurrent.ConcurrentHashMap

@Service
class KafkaTenantAiSettingsConsumer {
    /**
     * Keyed by record key, and the latest record per tenant wins because each one replaces or
     * removes the entry. Concurrent because the Kafka listener thread writes it while request
     * threads read it.
     */
    private val streamingChatModels = ConcurrentHashMap<TenantId, StreamingChatModel>()

    @KafkaListener(
        id = "tenantsAiAssistantConsumer",
        containerFactory = "tenantsAiAssistantConsumerFactory",
        topics = [TOPIC],
        idIsGroup = false
    )
    /**
     * Records in a batch are handled in order, so a later record for the same key overrides an
     * earlier one.
     */
    fun onTenantChanged(records: ConsumerRecords<TenantId, KafkaTenant>) {
        for (record in records.filterAndLogDeserializationErrors()) {
            // Failures are caught per record, so one bad record is logged and the loop goes on,
            // leaving that tenant's previous model in place.
            runCatching {
                val tenant = record.value()
                // A null record value and a tenant without llmSettings both lead to removal below.
                val llm = tenant?.llmSettings
                if (llm != null) {
                    streamingChatModels[record.key()] =
                        OpenAiOfficialStreamingChatModel.builder()
                            .baseUrl(llm.url)
                            .apiKey(llm.apiKey)
                            .modelName(llm.model)
                            .build()
                } else
                    streamingChatModels.remove(record.key())
            }.onFailure {
                // The exception comes after the two placeholder arguments, so SLF4J logs it with
                // its stack trace.
                LOG.error(
                    "Unable to update AI Assistant Model for TenantId {} at offset {}.",
                    record.key(), record.offset(), it
                )
            }
        }
    }

    /**
     * Returns null when no model is registered for the tenant.
     */
    fun getStreamingChatModel(tenantId: TenantId): StreamingChatModel? {
        return streamingChatModels[tenantId]
    }

    companion object {
        /**
         * Must be a compile-time constant because the listener annotation refers to it.
         */
        const val TOPIC: String = "just.tenants"
        private val LOG: Logger = LoggerFactory.getLogger(AiAssistantService::class.java)
    }
}
