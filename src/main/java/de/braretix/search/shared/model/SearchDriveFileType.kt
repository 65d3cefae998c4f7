package de.braretix.search.shared.model

/**
 * document types for search results in drive
 */
enum class SearchDriveFileType {

    /**
     * Kinds of drive files a search result can be classified as.
     */
    IMAGE,

    AUDIO,

    VIDEO,

    TEXT_DOCUMENT,

    PDF,

    SPREADSHEET,

    PRESENTATION,

    FOLDER,

    MISC,

}
