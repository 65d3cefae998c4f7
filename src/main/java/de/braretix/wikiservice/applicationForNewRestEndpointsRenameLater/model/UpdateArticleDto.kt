package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

/** Neue Inhalte eines Artikels */
data class UpdateArticleDto(val title: String, val content: String, val textContent: String, val isDraft: Boolean)
