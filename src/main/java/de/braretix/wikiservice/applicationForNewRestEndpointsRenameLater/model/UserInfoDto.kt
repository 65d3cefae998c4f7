package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

/**
 * Permissions of the current user, each flag computed per request.
 */
data class UserInfoDto(val isManager: Boolean, val isWriter: Boolean, val mayReadArticleVersionHistory: Boolean)
