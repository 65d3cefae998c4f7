/*
 * JPA entity for the OriginalLanguage table: one language string per item id, with AuditModel
 * fields.
 */
package de.braretix.wikiservice.persistence.model

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.Table

@Entity
@Table(name = "OriginalLanguage")
data class DbOriginalLanguage(@Id val itemId: String, val language: String) : AuditModel()
