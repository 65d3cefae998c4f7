/*
 * Lists configuration kinds; the only one is permission to read article version history.
 */
package de.braretix.wikiservice.model

enum class ConfigType {
    MAY_READ_ARTICLE_VERSION_HISTORY
}
