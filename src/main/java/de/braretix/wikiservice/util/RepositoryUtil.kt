/*
 * Shared repository limits and the default chapter ordering, ascending by title.
 */
package de.braretix.wikiservice.util

import org.springframework.data.domain.Sort

const val MAX_IN_CLAUSE_PARAMS = 1000
const val MAX_FETCH_SIZE = 1000
val chapterDefaultSort: Sort = Sort.by(Sort.Direction.ASC, "title")
