/*
 * Holds one flag from just.common.backendTranslationEnabled, which is true if the property is
 * unset.
 */
package de.braretix.wikiservice.translation

import org.springframework.beans.factory.annotation.Value
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.stereotype.Service

/**
 * RefreshScope rebuilds the bean on a context refresh, so the flag can change at runtime.
 */
@Service
@RefreshScope
class TranslationConfig(
        @Value("\${just.common.backendTranslationEnabled:true}") val backendTranslationEnabled: Boolean
)
