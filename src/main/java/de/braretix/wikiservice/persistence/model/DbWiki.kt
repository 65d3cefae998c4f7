/*
 * Holds a wiki as a JPA entity in the Wiki table and converts it to the business Wiki. Title and
 * description use LONGVARCHAR columns. The optional deletionId is passed on to DeletionFlagModel
 * as the soft-delete marker.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.business.model.Wiki
import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.DriveDocumentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.util.UUID
import org.hibernate.annotations.JdbcTypeCode
import org.hibernate.type.SqlTypes

/**
 * Database representation of a tenant wiki.
 */
@Entity
@Table(name = "Wiki")
class DbWiki(
    @Id
    var id: UUID,
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    var title: String,
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    var description: String,
    var coverImageDocumentId: UUID? = null,
    var tenantId: UUID,
    var modifiedBy: Long,
    deletionId: UUID? = null,
) : DeletionFlagModel(deletionId) {
    companion object {
        /**
         * The nullable cover image and deletion ids are wrapped only when present. createdAt and
         * updatedAt go through checkNotNull, so an entity whose timestamps are still null throws
         * IllegalStateException instead of producing a Wiki.
         */
        fun DbWiki.toWiki(): Wiki = Wiki(
            WikiId(this.id),
            this.title,
            this.description,
            this.coverImageDocumentId?.let { DriveDocumentId(it) },
            TenantId(this.tenantId),
            ProfileId(this.modifiedBy),
            createdAt = checkNotNull(this.createdAt),
            updatedAt = checkNotNull(this.updatedAt),
            deletionId = this.deletionId?.let { DeletionId(it) },
        )

        /**
         * Renamed on the JVM because it would otherwise share the extension's signature.
         */
        @JvmName("toWikiOf")
        fun toWiki(dbWiki: DbWiki) = dbWiki.toWiki()
    }
}
