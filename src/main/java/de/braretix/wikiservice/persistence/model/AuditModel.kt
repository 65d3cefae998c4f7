/*
 * Superclass that gives entities creation and change times, set by AuditingEntityListener on
 * persist and update.
 */
package de.braretix.wikiservice.persistence.model

import jakarta.persistence.Column
import jakarta.persistence.EntityListeners
import jakarta.persistence.MappedSuperclass
import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.LastModifiedDate
import org.springframework.data.jpa.domain.support.AuditingEntityListener
import java.io.Serializable
import java.time.Instant

/**
 * Creation and last-change time of a row, filled in by JPA auditing.
 */
@MappedSuperclass
@EntityListeners(AuditingEntityListener::class)
abstract class AuditModel : Serializable {
    /**
     * Not updatable, so saving an entity over an existing row keeps the stored creation time.
     */
    @CreatedDate
    @Column(updatable = false)
    var createdAt: Instant? = null

    /**
     * Refreshed by the listener on each update.
     */
    @LastModifiedDate
    var updatedAt: Instant? = null
}
