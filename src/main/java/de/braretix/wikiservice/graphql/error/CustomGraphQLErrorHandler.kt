/*
 * Converts known domain and persistence failures into coded GraphQL errors before the default
 * handler processes the list. Each error is mapped on its own, and unrecognized errors pass
 * through unchanged, so the default handling still applies to them.
 */
package de.braretix.wikiservice.graphql.error

import de.braretix.wikiservice.business.exceptions.DuplicateArticleHeadingIdException
import de.braretix.wikiservice.business.exceptions.MissingArticleHeadingIdException
import de.braretix.wikiservice.business.exceptions.NotAllowedException
import de.braretix.wikiservice.business.exceptions.NotFoundException
import graphql.ExceptionWhileDataFetching
import graphql.GraphQLError
import graphql.kickstart.execution.error.DefaultGraphQLErrorHandler
import graphql.schema.CoercingParseValueException
import org.springframework.orm.jpa.JpaObjectRetrievalFailureException

open class CustomGraphQLErrorHandler : DefaultGraphQLErrorHandler() {

    override fun processErrors(errors: List<GraphQLError>): MutableList<GraphQLError>? {
        // Mapping runs first so the default processing sees the replaced errors.
        val mapped = errors.map(this::mapToCustomError)
        return super.processErrors(mapped)
    }

    private fun mapToCustomError(er: GraphQLError): GraphQLError {
        // A failure to parse an input value is reported as NOT_FOUND with a fixed message, and its
        // original text is dropped.
        return when (er) {
            is ExceptionWhileDataFetching -> mapDataFetchingException(er)
            is CoercingParseValueException -> CustomGraphQLError(
                "Object was not found",
                CustomGraphQLErrorCode.NOT_FOUND
            )
            else -> er
        }
    }

    private fun mapDataFetchingException(er: ExceptionWhileDataFetching): GraphQLError {
        val ex = er.exception
        // Conditions are tested top to bottom and the first match wins. The exception's own
        // message is kept only for NotAllowed and NotFound.
        return when {
            ex is NotAllowedException -> CustomGraphQLError.fromException(ex, CustomGraphQLErrorCode.NOT_ALLOWED)
            ex is NotFoundException -> CustomGraphQLError.fromException(ex, CustomGraphQLErrorCode.NOT_FOUND)
            // The JPA lookup failure's message is replaced with a generic one.
            ex is JpaObjectRetrievalFailureException -> CustomGraphQLError(
                "Object was not found",
                CustomGraphQLErrorCode.NOT_FOUND
            )
            // Both heading faults collapse into one code, which tells the client to reload.
            ex is MissingArticleHeadingIdException || ex is DuplicateArticleHeadingIdException -> CustomGraphQLError(
                "Old article heading format. Please reload.",
                CustomGraphQLErrorCode.FAULTY_ARTICLE_HEADINGS
            )
            else -> er
        }
    }

}
