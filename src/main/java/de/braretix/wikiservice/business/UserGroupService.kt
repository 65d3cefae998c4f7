/*
 * Bridges the business UserGroup and the persisted DbUserGroup through a Spring Data repository,
 * converting on save and on batch read, while deleteById passes only the raw id. The service holds
 * no state of its own, so its methods can be called in any order.
 */
package de.braretix.wikiservice.business

import de.braretix.wikiservice.business.model.UserGroup
import de.braretix.wikiservice.model.UserGroupId
import de.braretix.wikiservice.persistence.UserGroupRepository
import de.braretix.wikiservice.persistence.model.DbUserGroup
import de.braretix.wikiservice.util.mapToSet
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class UserGroupService @Autowired constructor(
    private val userGroupRepository: UserGroupRepository
) {

    fun save(userGroup: UserGroup) {
        userGroupRepository.save(DbUserGroup.toDbUserGroup(userGroup))
    }

    fun deleteById(userGroupId: UserGroupId) {
        userGroupRepository.deleteById(userGroupId.id)
    }

    /**
     * Ids with no stored group are simply absent from the result, and each key is rebuilt from the
     * loaded row's id rather than taken from the input.
     */
    fun readByIds(userGroupIds: Set<UserGroupId>): Map<UserGroupId, UserGroup> =
        userGroupRepository.findAllById(userGroupIds.mapToSet { it.id })
            .associateBy { UserGroupId(it.id) }
            .mapValues { DbUserGroup.toUserGroup(it.value) }
}
