/*
 * Supplies the wiki service's permission configuration to the PermissionConfigProducer base class,
 * which is handed the injected Kafka string producer. getConfig reads wiki-permission-config.json
 * from the classpath as UTF-8 text and returns it under the single key WIKI_WIKI.
 */
package de.braretix.wikiservice.authorization

import com.google.common.collect.ImmutableMap
import com.google.common.io.Resources
import de.braretix.permission.client.kafka.PermissionConfigNotAvailableException
import de.braretix.permission.client.kafka.PermissionConfigProducer
import java.io.IOException
import kotlin.text.Charsets
import org.apache.kafka.clients.producer.Producer
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service
class PermissionConfigPublisher(@Qualifier("KAFKA_STRING_PRODUCER") producer: Producer<String, String>?) :
    PermissionConfigProducer(producer) {

    @Throws(PermissionConfigNotAvailableException::class)
    override fun getConfig(): ImmutableMap<String, String> {
        return try {
            val config: String = Resources.toString(
                Resources.getResource("wiki-permission-config.json"),
                Charsets.UTF_8
            )
            // The whole JSON document is passed as one unparsed string value.
            ImmutableMap.of("WIKI_WIKI", config)
        } catch (e: IOException) {
            // Only IOException is wrapped here, with the original kept as the cause, so callers
            // see the checked PermissionConfigNotAvailableException declared above.
            throw PermissionConfigNotAvailableException("wiki-permission-config.json could not be loaded", e)
        }
    }
}
