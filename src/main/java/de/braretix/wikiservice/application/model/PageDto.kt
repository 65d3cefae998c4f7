package de.braretix.wikiservice.application.model

import org.springframework.data.domain.Page

/**
 * Copies Spring Data's paging fields; number is the zero-based page index.
 */
fun <T> Page<T>.toPageDto() =
    PageDto(
        content,
        isFirst,
        isLast,
        number,
        size,
        totalElements,
        totalPages,
    )
