package de.braretix.wikiservice.controller

import de.braretix.wikiservice.application.ConfigApplicationService
import de.braretix.wikiservice.application.LinkMigrationApplicationService
import de.braretix.wikiservice.application.PermissionApplicationService
import de.braretix.wikiservice.business.WikiService
import de.braretix.wikiservice.model.PermissionType
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import io.swagger.v3.oas.annotations.Hidden
import org.springframework.beans.factory.annotation.Value
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@RequestMapping("/internal")
@Hidden
class InternalWikiController(
  private val permissionApplicationService: PermissionApplicationService,
  private val configApplicationService: ConfigApplicationService,
  private val wikiService: WikiService,
  private val linkMigrationApplicationService: LinkMigrationApplicationService,
  @Value("\${just.version}")
  private val justVersion: String,
) {

  @GetMapping("/version")
  fun justVersion(): String = this.justVersion

  @PostMapping("publish/permissions")
  fun publishAllPermissions() {
    permissionApplicationService.republishPermissions()
  }

  @PostMapping("wikiNamesByIds")
  fun getWikiNamesByIds(@RequestBody ids: Set<WikiId>): Map<WikiId, String> {
    // Keeps the map's WikiId keys and replaces each wiki with its title. The body binds to a Set,
    // so duplicate IDs in the JSON array collapse into one.
    return wikiService.readByIds(ids).mapValues { it.value.title }
  }

  @PostMapping("permissions/article_version_history/{tenantId}/{permission}")
  fun setArticleVersionHistoryReadPermission(@PathVariable("tenantId") tenantId: TenantId, @PathVariable("permission") permission: PermissionType) {
    configApplicationService.setArticleVersionHistoryReadPermission(tenantId, permission)
  }

  @GetMapping("permissions/article_version_history/{tenantId}")
  fun getArticleVersionHistoryReadPermission(@PathVariable("tenantId") tenantId: TenantId): PermissionType {
    return configApplicationService.getArticleVersionHistoryReadPermission(tenantId)
  }

  @PostMapping("migrate/relativizeLinks")
  fun relativizeLinks(@RequestParam(value = "oldBase", required = true) oldBase: String) {
    linkMigrationApplicationService.relativizeLinks(oldBase)
  }
}
