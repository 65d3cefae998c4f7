/*
 * Serves paged article exports and ProseMirror exports for the caller's AuthContext. Request sizes
 * are capped at MAX_EXPORT_LIMIT before the work is handed to ExportApplicationService.
 */
package de.braretix.wikiservice.controller

import de.braretix.wikiservice.application.ExportApplicationService
import de.braretix.wikiservice.application.model.ArticleExportDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.exception.BadRequestException
import de.braretix.wikiservice.model.ArticleId
import org.springframework.core.io.buffer.DataBufferLimitException
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import java.time.Instant

@RestController
@RequestMapping("/rest/export")
class ExportController(
  private val exportApplicationService: ExportApplicationService
) {
  companion object {
    const val MAX_EXPORT_LIMIT = 1_000
  }

  @GetMapping("articles")
  fun exportArticles(
    @RequestParam(required = false, value = "modifiedAfter") modifiedAfter: Instant?,
    @RequestParam(required = false, defaultValue = "0", value = "offset") offset: Int,
    @RequestParam(required = false, defaultValue = "50", value = "limit") limit: Int,
    authContext: AuthContext,
  ): List<ArticleExportDto> {
    // Only the upper bound is checked here: limit=1000 passes and limit=1001 is rejected. The
    // message hardcodes 1000, so it must be updated along with the constant.
    if (limit > MAX_EXPORT_LIMIT) {
      throw BadRequestException("Limit of $limit exceeds the max limit of 1000.")
    }
    // Only the direct cause is inspected. A DataBufferLimitException nested one level deeper is
    // rethrown unchanged, the same as any other RuntimeException.
    return try {
      exportApplicationService.exportArticles(modifiedAfter, offset, limit, authContext)
    } catch (e: RuntimeException) {
      if (e.cause is DataBufferLimitException) {
        throw IllegalArgumentException("Too many data loaded. Reduce the limit to avoid this error. Current limit was: $limit.")
      }
      throw e
    }
  }

  @GetMapping("articles/prosemirror")
  fun exportProsemirror(
    @RequestParam(value = "articleIds", defaultValue = "") articleIds: List<ArticleId>,
    authContext: AuthContext,
  ): Map<ArticleId, String> {
    // If articleIds is missing, the default empty string binds to an empty list. That list passes
    // this check and still goes to the service.
    if (articleIds.size > MAX_EXPORT_LIMIT) {
      throw BadRequestException("Limit of ${articleIds.size} exceeds the max limit of 1000.")
    }
    return exportApplicationService.exportProsemirror(articleIds, authContext)
  }
}
