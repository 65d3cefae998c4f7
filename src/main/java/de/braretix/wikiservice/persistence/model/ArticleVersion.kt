package de.braretix.wikiservice.persistence.model

import de.braretix.wikiservice.hibernate.EmptyStringConverter
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ProfileId

import jakarta.persistence.AttributeOverride
import jakarta.persistence.Column
import jakarta.persistence.Convert
import jakarta.persistence.Embedded
import jakarta.persistence.EmbeddedId
import jakarta.persistence.Entity

/**
 * A saved snapshot of an article's title and content; isDraft separates drafts from published
 * versions.
 */
@Entity
class ArticleVersion(
    @EmbeddedId @AttributeOverride(
        name = "id",
        column = Column(name = "id")
    ) var id: ArticleVersionId,
    @Embedded @AttributeOverride(
        name = "id",
        column = Column(name = "articleId")
    ) var articleId: ArticleId,
    var title: String,
    var content: String,
    @Convert(converter = EmptyStringConverter::class) var textContent: String,
    var isDraft: Boolean,
    @Embedded @AttributeOverride(
        name = "id",
        column = Column(name = "modifiedBy")
    ) var modifiedBy: ProfileId
) : AuditModel()
