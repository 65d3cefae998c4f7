/*
 * Carries a chapter count and an article count together as one immutable value with value-based
 * equality.
 */
package de.braretix.wikiservice.application.model

data class ContentCountDto(
    val chapterCount: Long,
    val articleCount: Long,
)
