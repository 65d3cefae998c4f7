/*
 * Writes an ArticleId as its toString() text in a JSON string; a null value reaches writeString as
 * null, which Jackson emits as JSON null.
 */
package de.braretix.wikiservice.serializer

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import de.braretix.wikiservice.model.ArticleId

class ArticleIdWriter : JsonSerializer<ArticleId>() {

    override fun serialize(value: ArticleId?, gen: JsonGenerator?, provider: SerializerProvider?) {
        checkNotNull(gen).writeString(value?.toString())
    }

}
