/*
 * Builds internal wiki link paths and makes sure external hrefs carry a scheme.
 */
package de.braretix.wikiservice.prosemirror.util

import java.net.URLEncoder

fun toInternalWikiHref(type: String, id: String, headingId: String? = null): String {
    // Ids and heading anchors are form-encoded, so "a b" becomes "a+b"; any type other than the
    // three listed yields an empty string.
    return when (type) {
        "ARTICLE" -> "/wiki/articles/${URLEncoder.encode(id, "UTF-8")}${headingId?.let { "#${URLEncoder.encode(it, "UTF-8")}" } ?: ""}"
        "WIKI" -> "/wiki/wikis/${URLEncoder.encode(id, "UTF-8")}"
        "CHAPTER" -> "/wiki/chapters/${URLEncoder.encode(id, "UTF-8")}"
        else -> ""
    }
}

/**
 * An empty base stays empty rather than becoming "/just".
 */
fun urlPrefix(baseURL: String) = if (baseURL.isEmpty()) "" else "$baseURL/just"

fun addDefaultProtocol(href: String): String = if (href.contains(protocolRegex)) href else "https://$href"

val protocolRegex = "^(?:mailto:|tel:|(?:https?|ftp|file|notes|consense|d3)://|#)".toRegex()
