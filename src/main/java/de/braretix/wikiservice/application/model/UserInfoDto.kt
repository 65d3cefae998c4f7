/*
 * Holds three access flags for a user: manager, writer, and reading article version history.
 */
package de.braretix.wikiservice.application.model

data class UserInfoDto(val isManager: Boolean, val isWriter: Boolean, val mayReadArticleVersionHistory: Boolean)
