/*
 * Defines the GraphQL scalar types for the id value types, each one made by `scalar`, which names
 * it and wraps a String-to-id converter in IdCoercing. Most scalars use the id class constructor.
 * PARENT_ID and ITEM_ID use the `parentIdOf` and `itemIdOf` functions instead, so their values are
 * whatever those functions return for the input string.
 */
package de.braretix.wikiservice.graphql

import de.braretix.wikiservice.graphql.util.IdCoercing
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.PermissionId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.util.itemIdOf
import de.braretix.wikiservice.util.parentIdOf
import graphql.schema.GraphQLScalarType

object GraphQLScalar {
    val WIKI_ID: GraphQLScalarType = scalar("WikiId", ::WikiId)
    val ARTICLE_ID: GraphQLScalarType = scalar("ArticleId", ::ArticleId)
    val ARTICLE_VERSION_ID: GraphQLScalarType = scalar("ArticleVersionId", ::ArticleVersionId)
    val CHAPTER_ID: GraphQLScalarType = scalar("ChapterId", ::ChapterId)
    val PERMISSION_ID: GraphQLScalarType = scalar("PermissionId", ::PermissionId)
    val TENANT_ID: GraphQLScalarType = scalar("TenantId", ::TenantId)
    val GRANTEE_ID: GraphQLScalarType = scalar("GranteeId", ::GranteeId)
    val PROFILE_ID: GraphQLScalarType = scalar("ProfileId", ::ProfileId)

    val PARENT_ID: GraphQLScalarType = scalar("ParentId", ::parentIdOf)
    val ITEM_ID: GraphQLScalarType = scalar("ItemId", ::itemIdOf)

    /**
     * The type parameter lets each scalar keep its own converter's result type, and every scalar
     * gets a description built from its name.
     */
    private fun <I> scalar(name: String, converter: (String) -> I): GraphQLScalarType {
        return GraphQLScalarType.newScalar()
                .name(name)
                .description("Transform $name Type to String")
                .coercing(IdCoercing(converter))
                .build()
    }
}
