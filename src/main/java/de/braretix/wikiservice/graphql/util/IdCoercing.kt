/*
 * Converts a GraphQL ID scalar between its string form and a typed id I: graphql-java calls
 * serialize for outgoing results, parseValue for variables and parseLiteral for inline query
 * literals.
 */
package de.braretix.wikiservice.graphql.util

import graphql.language.StringValue
import graphql.schema.Coercing
import graphql.schema.CoercingParseLiteralException
import graphql.schema.CoercingParseValueException
import graphql.schema.CoercingSerializeException

internal class IdCoercing<I>(private val converter: (String) -> I) : Coercing<I, String> {
    @Deprecated("Deprecated in Java")
    override fun serialize(dataFetcherResult: Any): String {
        return try {
            dataFetcherResult.toString()
        } catch (e: RuntimeException) {
            throw CoercingSerializeException("Failed to serialize during coercion: ", e)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun parseValue(input: Any): I {
        return try {
            if (input is String) {
                converter(input)
            } else {
                throw CoercingParseValueException("Unable to parse variable value $input as a valid Id")
            }
        } catch (e: RuntimeException) {
            // This also catches the exception thrown above for non-String input, so every failure
            // leaves as CoercingParseValueException with its cause.
            throw CoercingParseValueException("Failed to parse value during coercion: ", e)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun parseLiteral(input: Any): I {
        return try {
            // Only string literals are accepted; an IntValue such as 42 falls to the else branch.
            if (input is StringValue) {
                converter(input.value)
            } else {
                throw CoercingSerializeException("Unable to parse $input as a valid Id")
            }
        } catch (e: RuntimeException) {
            throw CoercingParseLiteralException("Failed to parse literal during coercion: ", e)
        }
    }
}
