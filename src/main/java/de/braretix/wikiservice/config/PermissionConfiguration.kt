/*
 * Builds the two Kafka producers that publish permission items and role assignments. Both use the
 * string producer bean qualified as KAFKA_STRING_PRODUCER and the shared PermissionOffsetChecker.
 * The producer parameter is nullable, so null is passed through when that bean is absent.
 */
package de.braretix.wikiservice.config

import de.braretix.kafka.client.KafkaCleaningProducer
import de.braretix.permission.client.PermissionOffsetChecker
import de.braretix.permission.client.kafka.MultiRoleAssignmentKafkaProducer
import de.braretix.permission.client.kafka.PermissionItemKafkaProducer
import de.braretix.permission.client.rest.EnablePermissionRequestConnector
import java.time.Clock
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
@EnablePermissionRequestConnector
internal open class PermissionConfiguration {

    @Bean
    open fun permissionItemProducer(
        @Qualifier("KAFKA_STRING_PRODUCER")
        kafkaProducer: KafkaCleaningProducer<String, String>?,
        permissionOffsetChecker: PermissionOffsetChecker,
    ): PermissionItemKafkaProducer {
        // Uses a default-zone system clock created here, not the UTC Clock bean from
        // WikiServiceConfiguration.
        return PermissionItemKafkaProducer(kafkaProducer, permissionOffsetChecker, Clock.systemDefaultZone())
    }

    @Bean
    open fun multiRoleAssignmentKafkaProducer(
        @Qualifier("KAFKA_STRING_PRODUCER")
        kafkaProducer: KafkaCleaningProducer<String, String>?,
        permissionOffsetChecker: PermissionOffsetChecker,
    ): MultiRoleAssignmentKafkaProducer {
        // Same clock choice as above: the default zone, not the Clock bean.
        return MultiRoleAssignmentKafkaProducer(kafkaProducer, permissionOffsetChecker, Clock.systemDefaultZone())
    }
}
