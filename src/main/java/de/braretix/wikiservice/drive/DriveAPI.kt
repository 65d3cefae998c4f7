/*
 * Moves temporary files into a target item for an owner by calling the drive service's internal
 * move endpoint, and returns the moved files as models keyed by string. persistFiles posts the
 * request and rejects any non-200 reply. deserializeTmpMove then turns the raw JSON body into
 * models using the class's own mapper, which has Joda, Kotlin and ProfileId support.
 */
package de.braretix.wikiservice.drive

import de.braretix.wikiservice.drive.exceptions.PersistFilesError
import de.braretix.wikiservice.drive.model.InternalFileModel
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.serializer.ProfileIdSerializer
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.http.HttpStatus
import org.springframework.http.HttpStatusCode
import org.springframework.stereotype.Component
import org.springframework.web.client.RestClient
import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.json.JsonMapper
import tools.jackson.datatype.joda.JodaModule
import tools.jackson.module.kotlin.KotlinModule

@Component
class DriveAPI(@Qualifier("driveRestClient") private val rest: RestClient) {
    /**
     * Unknown properties are ignored, so extra fields in the drive reply do not break conversion
     * into InternalFileModel.
     */
    private final val mapper: JsonMapper = JsonMapper.builder()
        .addModule(JodaModule())
        .addModule(KotlinModule.Builder().build())
        .addModule(ProfileIdSerializer())
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .build()
    fun persistFiles(tempIds: Set<String>, targetId: String, creator: ProfileId): Map<String, InternalFileModel> {
        // The empty onStatus handler stops error responses from throwing, so toEntity returns
        // them. The status check below then turns every status other than 200 into
        // PersistFilesError, including other 2xx codes such as 204.
        val response = rest.post()
            .uri("/tmp/move")
            .body(
                mapOf(
                    "targetItemId" to targetId,
                    "tempFileIds" to tempIds,
                    "ownerId" to creator.id
                )
            )
            .retrieve()
            .onStatus(HttpStatusCode::isError) { _, _ -> }
            .toEntity(String::class.java)
        if (response.statusCode != HttpStatus.OK) throw PersistFilesError(tempIds, response.statusCode)
        return deserializeTmpMove(response.body as String)
    }

    private fun deserializeTmpMove(input: String): Map<String, InternalFileModel> {
        // The reply is read first as an untyped map so that each value can be converted on its
        // own.
        val mapped = mapper.readValue(input, Map::class.java)
        // Keys are turned into their string form through the template.
        return mapped.mapKeys { "${it.key}" }.mapValues { kv ->
            try {
                mapper.convertValue(kv.value, InternalFileModel::class.java)
            } catch (e: Exception) {
                // A failure on any single entry fails the whole call instead of dropping that
                // file.
                throw IllegalArgumentException(e)
            }
        }
    }
}
