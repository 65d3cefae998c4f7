/*
 * Binds just.wiki properties, storing cleanupAfter as text and parsing it on each read.
 */
package de.braretix.wikiservice.config

import org.springframework.boot.context.properties.ConfigurationProperties

@ConfigurationProperties(prefix = "just.wiki")
class WikiConfigProperties {
    private var cleanupAfter: String? = null

    /**
     * "30" gives 30, while "-5" or an unset value gives null; non-numeric text throws
     * NumberFormatException here.
     */
    fun getCleanupAfter(): Long? = cleanupAfter?.toLong(10).run {
        if (this == null || this < 0) {
            null
        } else {
            this
        }
    }

    fun setCleanupAfter(expression: String?) {
        cleanupAfter = expression
    }
}
