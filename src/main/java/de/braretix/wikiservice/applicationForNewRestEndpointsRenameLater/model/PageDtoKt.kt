@file:JvmName("PageDtoKt")

package de.braretix.wikiservice.applicationForNewRestEndpointsRenameLater.model

import org.springframework.data.domain.Page

/**
 * Keeps the elvis on purpose: a null content becomes an empty list, and all other paging fields
 * are copied unchanged.
 */
@Suppress("USELESS_ELVIS") // content kann trotz des Typs null sein
fun <T> Page<T>.toPageDto() =
    PageDto(content ?: emptyList(), first, last, number, size, totalElements, totalPages)
