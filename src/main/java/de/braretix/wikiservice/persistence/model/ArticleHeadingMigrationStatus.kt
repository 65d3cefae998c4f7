package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.MigrationStatus

import jakarta.persistence.AttributeOverride
import jakarta.persistence.Column
import jakarta.persistence.EmbeddedId
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated

import java.io.Serializable

/**
 * One row per article tracking heading migration; new rows start as PENDING, and the status is
 * stored by enum name.
 */
@Entity
class ArticleHeadingMigrationStatus(
    @EmbeddedId @AttributeOverride(
        name = "id",
        column = Column(name = "articleId")
    ) val articleId: ArticleId,
    @Enumerated(EnumType.STRING) var status: MigrationStatus = MigrationStatus.PENDING,
) : Serializable
