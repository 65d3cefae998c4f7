package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import jakarta.persistence.AttributeOverride
import jakarta.persistence.Column
import jakarta.persistence.Embedded
import jakarta.persistence.EmbeddedId
import jakarta.persistence.Entity
import org.hibernate.annotations.JdbcTypeCode
import org.hibernate.type.SqlTypes

/**
 * Title and description are mapped as LONGVARCHAR, so length is not limited to a default VARCHAR
 * size. Each embedded ProfileId or TenantId gets its own column override because every one maps a
 * field named "id". deletionId is passed on to DeletionFlagModel, and contactPerson may be null.
 */
@Entity
class Wiki(
        @AttributeOverride(name = "id", column = Column(name = "id"))
        @EmbeddedId
        override var id: WikiId,
        @JdbcTypeCode(SqlTypes.LONGVARCHAR)
        override var title: String,
        @JdbcTypeCode(SqlTypes.LONGVARCHAR)
        var description: String,
        @Embedded
        @AttributeOverride(name = "id", column = Column(name = "tenantId"))
        var tenantId: TenantId,
        @Embedded
        @AttributeOverride(name = "id", column = Column(name = "modifiedBy"))
        var modifiedBy: ProfileId,
        deletionId: DeletionId? = null,
        @AttributeOverride(name = "id", column = Column(name = "contactPerson"))
        @Embedded
        var contactPerson: ProfileId? = null,
) : DeletionFlagModel(deletionId), Ancestor
