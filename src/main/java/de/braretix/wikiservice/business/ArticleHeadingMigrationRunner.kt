package de.braretix.wikiservice.business

import de.braretix.wikiservice.model.ClusterPosition
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.event.EventListener
import org.springframework.scheduling.annotation.Async
import org.springframework.stereotype.Component

/**
 * Migrates the headings of articles that are still PENDING once the service is ready, on the primary node only.
 */
@Component
class ArticleHeadingMigrationRunner(
    private val articleService: ArticleService,
    private val clusterPosition: ClusterPosition,
) {
    @Async
    @EventListener(ApplicationReadyEvent::class)
    fun migrateArticleHeadings() {
        // Secondary nodes skip the migration, so it does not run on them alongside the primary.
        if (clusterPosition == ClusterPosition.PRIMARY) {
            articleService.migrateArticlesHeaders()
        }
    }
}
