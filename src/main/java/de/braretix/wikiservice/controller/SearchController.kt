/*
 * Runs drive document and wiki element searches for the caller by translating the AuthContext's
 * user and tenant into the search library's ProfileId and TenantId.
 */
package de.braretix.wikiservice.controller

import de.braretix.search.shared.model.ProfileId
import de.braretix.search.shared.model.TenantId
import de.braretix.wikiservice.application.SearchApplicationService
import de.braretix.wikiservice.application.model.SearchResponseDto
import de.braretix.wikiservice.authorization.AuthContext
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/rest/search")
class SearchController(
  private val searchApplicationService: SearchApplicationService
) {

  @GetMapping("driveDocuments")
  fun searchDriveDocuments(
    @RequestParam(value = "query", required = false, defaultValue = "") query: String,
    authContext: AuthContext
  ): SearchResponseDto {
    // Both IDs are rebuilt from toString(), so this relies on AuthContext's user and tenantId
    // rendering in the canonical form that fromCanonicalId parses. A missing query arrives as the
    // empty string.
    return searchApplicationService.searchDriveDocuments(
      ProfileId.fromCanonicalId(authContext.user.toString()),
      TenantId.fromCanonicalId(authContext.tenantId.toString()),
      query
    )
  }

  @GetMapping("wikiElements")
  fun searchWikiElements(
    @RequestParam(value = "query", required = false, defaultValue = "") query: String,
    authContext: AuthContext
  ): SearchResponseDto {
    // Uses the same translation as above. The TenantId here is the search library's type, not the
    // wiki model's TenantId used in the other controllers.
    return searchApplicationService.searchWikiElements(
      ProfileId.fromCanonicalId(authContext.user.toString()),
      TenantId.fromCanonicalId(authContext.tenantId.toString()),
      query
    )
  }
}
