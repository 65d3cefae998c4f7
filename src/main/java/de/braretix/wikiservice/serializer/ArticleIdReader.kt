/*
 * Reads an ArticleId from the current token's string value; checkNotNull throws
 * IllegalStateException if Jackson hands over a null parser.
 */
package de.braretix.wikiservice.serializer

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import de.braretix.wikiservice.model.ArticleId

/**
 * Deserializes [ArticleId]s.
 */
class ArticleIdReader : JsonDeserializer<ArticleId>() {

    override fun deserialize(p: JsonParser?, ctxt: DeserializationContext?): ArticleId {
        return ArticleId(checkNotNull(p).valueAsString)
    }
}
