/*
 * Identifies each batch loader kind. A DataLoaderFactory carries one of these as its name so each
 * loader can be registered and looked up.
 */
package de.braretix.wikiservice.graphql.dataloader

enum class DataLoaderName {
    CHILD_CHAPTERS_LOADER,
    CHILD_ARTICLES_LOADER,
    ARTICLE_VERSIONS_LOADER,
    ARTICLE_HEADINGS_LOADER,
    WIKI_ARTICLE_COUNT_LOADER,
    WIKI_CHAPTER_COUNT_LOADER,
    PERMISSIONS_LOADER,
    SUBSCRIPTION_LOADER,
    ANCESTOR_LOADER,
    IS_MANAGER_LOADER,
    IS_WRITER_LOADER,
    MAY_READ_ARTICLE_VERSION_HISTORY,
    PROFILE_LOADER,
}
