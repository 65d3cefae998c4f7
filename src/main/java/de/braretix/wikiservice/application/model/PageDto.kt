/*
 * Copies a Spring Data page into a plain list plus paging figures, or wraps an unpaged list as a
 * single page.
 */
package de.braretix.wikiservice.application.model

import org.springframework.data.domain.Page

fun <T : Any> Page<T>.toPageDto() =
    PageDto(
        content,
        isFirst,
        isLast,
        number,
        size,
        totalElements,
        totalPages,
    )

/** Generische Liste von Elementen */
data class PageDto<T> (
    val content: List<T>,
    val first: Boolean,
    val last: Boolean,
    val number: Int,
    val size: Int,
    val totalElements: Long,
    val totalPages: Int,
) {
    // Five items become page 0 of 1, with size and totalElements both 5.
    constructor(content: List<T>) :
            this(content, first = true, last = true, number = 0, size = content.size, content.size.toLong(), totalPages = 1)
}
