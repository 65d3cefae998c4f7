/*
 * JPA entity for the Subscription table, keyed jointly by subscriber and item id. Companion
 * converters map it to and from the business Subscription, whose ids are typed.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.business.model.Subscription
import de.braretix.wikiservice.business.model.SubscriptionState
import de.braretix.wikiservice.model.IdType
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.SubscriptionId
import de.braretix.wikiservice.util.itemIdOf
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.IdClass
import jakarta.persistence.Table
import java.util.UUID

@Entity
@IdClass(SubscriptionId::class)
@Table(name = "Subscription")
data class DbSubscription(
	@Id val subscriber: Long,
	@Id val itemId: UUID,
	@Enumerated(EnumType.STRING) private val itemType: IdType,
	@Enumerated(EnumType.STRING) val subscriptionState: SubscriptionState,
) : AuditModel() {

	companion object {

		fun DbSubscription.toSubscription(): Subscription = Subscription(
			subscriber = ProfileId(subscriber),
			itemId = itemIdOf(id = this.itemId, idType = this.itemType),
			subscriptionState = subscriptionState,
		)


		/**
		 * Inverse of toSubscription: it unwraps the typed ids and records the item's type so the
		 * typed id can be restored on read.
		 */
		fun Subscription.toDbSubscription(): DbSubscription = DbSubscription(
			subscriber = subscriber.id,
			itemId = itemId.id,
			itemType = itemId.type(),
			subscriptionState = subscriptionState,
		)
	}
}
