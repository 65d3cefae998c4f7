/*
 * Stores one MigrationStatus per article, keyed by articleId. The status is saved as its enum name
 * and starts as PENDING.
 */
package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.MigrationStatus
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.io.Serializable
import java.util.UUID

@Entity
@Table(name = "ArticleHeadingMigrationStatus")
class DbArticleHeadingMigrationStatus(
    @Id
    val articleId: UUID,
    @Enumerated(EnumType.STRING)
    var status: MigrationStatus = MigrationStatus.PENDING,
) : Serializable
