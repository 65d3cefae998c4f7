/*
 * Reports application health from whether article headings are fully migrated: UP if the article
 * service says so and DOWN otherwise, with the flag added as a detail. The bean is not created
 * under the test profile.
 */
package de.braretix.wikiservice.business

import org.springframework.boot.health.contributor.AbstractHealthIndicator
import org.springframework.boot.health.contributor.Health
import org.springframework.boot.health.contributor.Status
import org.springframework.context.annotation.Profile
import org.springframework.stereotype.Service

@Service
@Profile("!test")
class ArticleHeadingMigrationHealthIndicator(private val articleService: ArticleService) : AbstractHealthIndicator() {

    override fun doHealthCheck(builder: Health.Builder) {
        try {
            val articlesHeadersFullyMigrated = articleService.articlesHeadersFullyMigrated()
            // One boolean drives both the status and the detail, so a DOWN from this branch always
            // shows false under "Migration Finished".
            builder.status(if (articlesHeadersFullyMigrated) Status.UP else Status.DOWN)
                .withDetail("Migration Finished", articlesHeadersFullyMigrated)
        } catch (exception: Exception) {
            // Any failure reports DOWN; an exception without a message is reported by its class.
            builder.status(Status.DOWN).withDetail("error", exception.message ?: exception.javaClass.name)
        }
    }
}
