/*
 * JPA entity for the Permission table that holds ids as raw UUIDs and strings. Companion
 * converters wrap them into the typed ids of the business Permission.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.permission.client.model.Role
import de.braretix.wikiservice.business.model.Permission
import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.PermissionId
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.WikiId
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "Permission")
class DbPermission(
	@Id var id: UUID,
	var wikiId: UUID,
	@Enumerated(EnumType.STRING) var type: PermissionType,
	var granteeId: String,
) : AuditModel() {

	companion object {

		/**
		 * Copies the row into a Permission. checkNotNull throws IllegalStateException if the
		 * AuditModel timestamps are still null, so convert only rows whose timestamps are set.
		 */
		fun DbPermission.toPermission(): Permission {
			return Permission(
				id = PermissionId(id),
				wikiId = WikiId(wikiId),
				type = type,
				granteeId = GranteeId(granteeId),
				updatedAt = checkNotNull(updatedAt),
				createdAt = checkNotNull(createdAt),
			)
		}

		/**
		 * Non-extension form for Java callers or method references. JvmName keeps its JVM
		 * signature from clashing with the extension, which also compiles to take a DbPermission.
		 */
		@JvmName("toPermissionOf")
		fun toPermission(dbPermission: DbPermission) = dbPermission.toPermission()
	}

	/**
	 * Builds a new row with a random UUID and derives the grantee string from the role through
	 * GranteeId.
	 */
	constructor(wikiId: WikiId, type: PermissionType, role: Role) : this(
		UUID.randomUUID(),
		wikiId.id,
		type,
		GranteeId.toGranteeId(role).granteeId,
	)
}
