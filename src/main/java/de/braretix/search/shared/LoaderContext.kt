package de.braretix.search.shared

/**
 * Lets a loader defer work until its updates have been sent to the search service.
 */
interface LoaderContext {
    companion object {
        /**
         * Callback with no arguments, so it can be written as a lambda.
         */
        fun interface Handler {
            fun handle()
        }
    }

    /**
     * Registers a handler, which is called by the search handler, to notify the injected loader, that the
     * update for a search id has been sent to solr.
     */
    fun doAfterSendToSearchService(handler: Companion.Handler)
}
