/*
 * A GraphQL error that carries a machine-readable code next to its message.
 */
package de.braretix.wikiservice.graphql.error

import graphql.kickstart.execution.error.GenericGraphQLError

class CustomGraphQLError(message: String, private val code: CustomGraphQLErrorCode) :
    GenericGraphQLError(message) {

    /**
     * Clients see the code under extensions.code, and this replaces any other extensions.
     */
    override fun getExtensions(): MutableMap<String, Any> {
        return mutableMapOf("code" to code)
    }

    companion object {
        fun fromException(ex: Throwable, code: CustomGraphQLErrorCode): CustomGraphQLError {
            // An exception without a message produces an empty message.
            val message = ex.message ?: ""
            return CustomGraphQLError(message, code)
        }
    }
}
