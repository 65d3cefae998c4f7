package de.braretix.wikiservice.drive

import de.braretix.wikiservice.drive.model.InternalFileModel
import de.braretix.wikiservice.model.ProfileId
import org.springframework.stereotype.Service

@Service
class DriveService(private val driveAPI: DriveAPI) {

    /**
     * Moves the temp files to the target item (e.g. "WIKI_ARTICLE,<uuid>") with the creator as owner; keyed by temp id.
     */
    fun persistFiles(tempIds: Set<String>, targetId: String, creator: ProfileId): Map<String, InternalFileModel> =
        driveAPI.persistFiles(tempIds, targetId, creator)

    /**
     * Throws IllegalStateException instead of returning null when the drive response has no entry
     * keyed by tempId.
     */
    fun persistFile(tempId: String, targetId: String, creator: ProfileId): InternalFileModel =
        checkNotNull(persistFiles(setOf(tempId), targetId, creator)[tempId]) { "Drive did not return file $tempId" }
}
