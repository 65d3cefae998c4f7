/*
 * Carries the temp ids and HTTP status of a failed attempt to persist files.
 */
package de.braretix.wikiservice.drive.exceptions

import org.springframework.http.HttpStatusCode

class PersistFilesError(val tempIds: Set<String>, val status: HttpStatusCode) :
    RuntimeException("Persisting temp files $tempIds failed with status $status")
