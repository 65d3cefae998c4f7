/*
 * Records deletions of items and, on an hourly schedule, purges deletion records older than a
 * configured number of days, together with the articles, chapters and wikis they cover. Each new
 * deletion gets a fresh id and is written at once. The tenant-wide wiki deletion creates one such
 * record per wiki and passes its id to the wiki service. The bean is refresh-scoped, so it is
 * re-created when configuration is refreshed.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.config.WikiConfigProperties
import de.braretix.wikiservice.model.DeletionId
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.persistence.DeletionRepository
import de.braretix.wikiservice.persistence.model.DbDeletion
import org.springframework.cloud.context.config.annotation.RefreshScope
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit

@Service
@RefreshScope
class DeletionService(
    private val deletionRepository: DeletionRepository,
    private val articleService: ArticleService,
    private val chapterService: ChapterService,
    private val wikiService: WikiService,
    private val wikiConfigProperties: WikiConfigProperties
) {
    @Transactional
    @Scheduled(fixedRate = 60, initialDelay = 1, timeUnit = TimeUnit.MINUTES)
    fun removeOldDeletions() {
        // A null cleanup age turns the purge off. With 30 days, every record deleted before now
        // minus 30 days is purged.
        wikiConfigProperties.getCleanupAfter()?.let { maxAgeInDays ->
            val deletedBefore = Instant.now().minus(maxAgeInDays, ChronoUnit.DAYS)
            deletionRepository.findAllByDeletedAtBefore(deletedBefore)
                .also {
                    // Articles and chapters are removed by deletion id and wikis by the records
                    // themselves. The deletion records are deleted only after that, all within one
                    // transaction.
                    val deletionIds = it.map { deletion -> DeletionId(deletion.id) }.toSet()
                    articleService.removeDeletedArticles(deletionIds)
                    chapterService.removeDeletedChapters(deletionIds)
                    wikiService.removeDeletedWikis(it)
                    deletionRepository.deleteAll(it)
                }
        }
    }

    /**
     * saveAndFlush writes the row at once, so the returned DeletionId refers to a stored record.
     */
    fun create(deletionItemId: ItemId, deletedBy: ProfileId, deletedAt: Instant = Instant.now()) = deletionRepository
        .saveAndFlush(
            DbDeletion(
                id = DeletionId().id,
                itemType = deletionItemId.type(),
                itemId = deletionItemId.id,
                deletedAt = deletedAt,
                deletedBy = deletedBy.id
            )
        )
        .let { DeletionId(it.id) }

    @Transactional
    fun deleteWikisInTenant(tenantId: TenantId, createdBefore: Instant) {
        val deletedBy = ProfileId(-1)
        // Every wiki deleted in this run shares one deleter id and one timestamp.
        val deletedAt = Instant.now()

        wikiService
            .findWikisByTenant(tenantId)
            .filter { checkNotNull(it.createdAt) < createdBefore }
            .map { it.id }
            .also { wikiIds ->
                wikiIds.forEach { wikiId ->
                    wikiService.delete(
                        wikiId = wikiId,
                        deletionId = create(deletionItemId = wikiId, deletedBy = deletedBy, deletedAt = deletedAt)
                    )
                }
            }
    }
}
