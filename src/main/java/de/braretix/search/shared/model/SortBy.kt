package de.braretix.search.shared.model

/**
 * This enum defines a list of search attributes for the user
 * so can select witch search attribute should be used for sorting
 */
enum class SortBy {

    /**
     * Attributes a user can choose to sort search results by.
     */
    NAME,

    JUST_APP_ID,

    MODIFY_DATE,

    SCORE,

}
