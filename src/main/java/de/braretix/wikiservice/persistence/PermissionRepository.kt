/*
 * Spring Data repository for wiki permissions whose set-taking default methods split input into
 * chunks of MAX_IN_CLAUSE_PARAMS and call a list-taking query per chunk. Reads filtered by wiki
 * count only wikis whose deletion id is null, while the deletes act on permission or wiki ids
 * without that check.
 */
package de.braretix.wikiservice.persistence

import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.persistence.model.DbPermission
import de.braretix.wikiservice.util.MAX_IN_CLAUSE_PARAMS
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
interface PermissionRepository : JpaRepository<DbPermission, UUID> {

    fun findAllByGranteeId(granteeId: String): List<DbPermission>

    fun deleteByWikiId(wikiId: UUID)

    @Deprecated("Use {@link #deleteAllByWikiIds(ImmutableSet)} instead.")
    fun deleteAllByWikiIdIn(@Param("wikiIds") wikiIds: List<UUID>)

    fun deleteAllByWikiIds(wikiIds: Set<UUID>) = wikiIds.chunked(MAX_IN_CLAUSE_PARAMS).forEach { deleteAllByWikiIdIn(it) }

    /**
     * Permissions of soft-deleted wikis are left out even when their wiki id is passed in.
     */
    @Query(
        """
        SELECT p
        FROM DbPermission p
        WHERE p.wikiId IN (
            SELECT w.id
            FROM DbWiki w
            WHERE w.deletionId is null
            AND w.id IN :wikiIds
        )
    """,
    )
    @Deprecated("Use {@link #findAllByWikiIds(ImmutableSet)} instead.")
    fun findByWikiIdIn(@Param("wikiIds") wikiIds: List<UUID>): List<DbPermission>

    /**
     * One bulk delete per chunk; flushing before it and clearing after it keep the persistence
     * context from holding stale or removed permissions.
     */
    @Query(
        """
        DELETE FROM DbPermission p WHERE p.id IN :permissionsIds
    """,
    )
    @Deprecated("Use {@link #deleteAllById(ImmutableSet)} instead.")
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    fun deleteByPermissionIdIn(@Param("permissionsIds") permissionIds: List<UUID>)

    fun deleteAllById(permissionIds: Set<UUID>) = permissionIds.chunked(MAX_IN_CLAUSE_PARAMS).forEach { deleteByPermissionIdIn(it) }

    @Query(
        """
        SELECT p
        FROM DbPermission p
        WHERE p.wikiId IN (
            SELECT w.id
            FROM DbWiki w
            WHERE w.deletionId is null
        )
    """,
    )
    fun findAllForActiveWikis(): Set<DbPermission>

    /**
     * Groups the merged chunk results by wiki id; a wiki that is deleted or has no permissions
     * gets no key.
     */
    fun findAllByWikiIds(wikiIds: Set<UUID>) =
        wikiIds.chunked(MAX_IN_CLAUSE_PARAMS)
            .flatMap { findByWikiIdIn(it) }
            .groupBy { WikiId(it.wikiId) }
}
