package de.braretix.search.shared.model

/**
 * Type of a searchable item and the app it belongs to; names equal the services' id type names.
 */
enum class SearchType(val app: JustApp) {
    WIKI_WIKI(JustApp.WIKI),
    WIKI_CHAPTER(JustApp.WIKI),
    WIKI_ARTICLE(JustApp.WIKI),
    DRIVE_DOCUMENT(JustApp.DRIVE);

    companion object {
        /**
         * Keeps declaration order; an app without any types gets an empty list.
         */
        fun getByAppName(app: JustApp): List<SearchType> = entries.filter { it.app == app }
    }
}
