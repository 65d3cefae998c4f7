/*
 * Builds the service's executable GraphQL schema and the settings used to run it: it loads
 * schema.graphql from the classpath, binds each schema field to a fetcher and each abstract type
 * to a resolver, and limits query depth and complexity. Spring injects the fetchers and limits,
 * then calls instrumentation() before schema(), because schema() takes the instrumentation as a
 * parameter. schema() parses the SDL, builds the wiring in buildWiring() and stores a GraphQL
 * instance in graphQL as a side effect. The error handler bean is created on its own.
 */
package de.braretix.wikiservice.graphql

import com.google.common.annotations.VisibleForTesting
import com.google.common.collect.ImmutableList
import com.google.common.io.Resources
import de.braretix.wikiservice.application.model.GroupGranteeDto
import de.braretix.wikiservice.application.model.ProfileGranteeDto
import de.braretix.wikiservice.business.model.TableOfContentsArticle
import de.braretix.wikiservice.business.model.TableOfContentsChapter
import de.braretix.wikiservice.graphql.error.CustomGraphQLErrorHandler
import de.braretix.wikiservice.graphql.fetchers.AncestorFetcher
import de.braretix.wikiservice.graphql.fetchers.ArticleFetcher
import de.braretix.wikiservice.graphql.fetchers.ChapterFetcher
import de.braretix.wikiservice.graphql.fetchers.GlobalUserInfoFetcher
import de.braretix.wikiservice.graphql.fetchers.PermissionFetcher
import de.braretix.wikiservice.graphql.fetchers.ProfileInfoFetcher
import de.braretix.wikiservice.graphql.fetchers.SubscriptionFetcher
import de.braretix.wikiservice.graphql.fetchers.TableOfContentsFetcher
import de.braretix.wikiservice.graphql.fetchers.UserInfoFetcher
import de.braretix.wikiservice.graphql.fetchers.WikiFetcher
import de.braretix.wikiservice.graphql.generated.PermissionType
import de.braretix.wikiservice.graphql.generated.WikiOverviewDirection
import de.braretix.wikiservice.graphql.generated.WikiOverviewDisplay
import de.braretix.wikiservice.graphql.generated.WikiOverviewSort
import graphql.GraphQL
import graphql.analysis.MaxQueryComplexityInstrumentation
import graphql.analysis.MaxQueryDepthInstrumentation
import graphql.execution.DataFetcherResult
import graphql.execution.instrumentation.ChainedInstrumentation
import graphql.execution.instrumentation.Instrumentation
import graphql.execution.instrumentation.dataloader.DataLoaderDispatcherInstrumentation
import graphql.kickstart.execution.error.GraphQLErrorHandler
import graphql.scalars.ExtendedScalars
import graphql.schema.DataFetcher
import graphql.schema.GraphQLSchema
import graphql.schema.TypeResolver
import graphql.schema.idl.NaturalEnumValuesProvider
import graphql.schema.idl.RuntimeWiring
import graphql.schema.idl.SchemaGenerator
import graphql.schema.idl.SchemaParser
import graphql.schema.idl.TypeRuntimeWiring
import java.net.URL
import kotlin.text.Charsets
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * The limits come from service.graphql.* properties; without them the placeholders fall back to a
 * depth of 7 and a complexity of 10.
 */
@Configuration
class GraphQLProvider @Autowired constructor(
    private val wikiFetcher: WikiFetcher,
    private val tableOfContentsFetcher: TableOfContentsFetcher,
    private val articleFetcher: ArticleFetcher,
    private val chapterFetcher: ChapterFetcher,
    private val ancestorFetcher: AncestorFetcher,
    private val permissionFetcher: PermissionFetcher,
    private val subscriptionFetcher: SubscriptionFetcher,
    private val userInfoFetcher: UserInfoFetcher,
    private val profileInfoFetcher: ProfileInfoFetcher,
    private val globalUserInfoFetcher: GlobalUserInfoFetcher,
    private val simpleComplexityCalculator: SimpleComplexityCalculator,
    @Value("\${service.graphql.maxQueryDepth:7}")
    private val maxQueryDepth: Int,
    @Value("\${service.graphql.maxQueryComplexity:10}")
    private val maxQueryComplexity: Int,
) {

    /**
     * Resolves to an empty map and hands the parent's source object on as local context, so the
     * child fields' fetchers can read that parent object from getLocalContext(); for example,
     * Wiki.userInfo passes the wiki on to the UserInfo fields.
     */
    val genericFetcher = DataFetcher<DataFetcherResult<Map<String, Any?>>> { env ->
        DataFetcherResult.newResult<Map<String, Any?>>().data(emptyMap()).localContext(env.getSource<Any>()).build()
    }

    /**
     * Picks the concrete schema type for a TableOfContentsElement from the runtime class of the
     * object; any other object yields null, so no concrete type is chosen.
     */
    val tableOfContentsElementResolver = TypeResolver { env ->
        when (env.getObject<Any>()) {
            is TableOfContentsArticle -> env.schema.getObjectType("TableOfContentsArticle")
            is TableOfContentsChapter -> env.schema.getObjectType("TableOfContentsChapter")
            else -> null
        }
    }

    /**
     * Maps ProfileGranteeDto to ProfileGrantee and GroupGranteeDto to GroupGrantee for the Grantee
     * type; any other class yields null.
     */
    val granteeResolver = TypeResolver { env ->
        when (env.getObject<Any>()) {
            is ProfileGranteeDto -> env.schema.getObjectType("ProfileGrantee")
            is GroupGranteeDto -> env.schema.getObjectType("GroupGrantee")
            else -> null
        }
    }

    /**
     * Set only inside schema(); reading it before that bean method has run throws
     * UninitializedPropertyAccessException.
     */
    @VisibleForTesting
    lateinit var graphQL: GraphQL

    @Bean
    fun instrumentation(): Instrumentation {
        // The instrumentations run in list order: data loader dispatch first, then the depth
        // check, then the complexity check. The complexity of each field is scored by
        // simpleComplexityCalculator.
        return ChainedInstrumentation(
            ImmutableList.of<Instrumentation>(
                DataLoaderDispatcherInstrumentation(),
                MaxQueryDepthInstrumentation(maxQueryDepth),
                MaxQueryComplexityInstrumentation(maxQueryComplexity, simpleComplexityCalculator),
            )
        )
    }

    @Bean
    fun graphQLErrorHandler(): GraphQLErrorHandler {
        return CustomGraphQLErrorHandler()
    }

    /**
     * Spring supplies the Instrumentation bean declared above, so the GraphQL stored in graphQL
     * and the returned schema share the same limits.
     */
    @Bean
    fun schema(instrumentation: Instrumentation): GraphQLSchema {
        // Guava throws IllegalArgumentException when the resource is missing, so the bean fails to
        // build instead of yielding an empty schema.
        val url: URL = Resources.getResource("schema.graphql")
        val sdl: String = Resources.toString(url, Charsets.UTF_8)
        val graphQLSchema = buildSchema(sdl)
        // The GraphQL instance is built once from the finished schema; changes to wiring after
        // this point would not reach it.
        this.graphQL = GraphQL.newGraphQL(graphQLSchema)
            .instrumentation(instrumentation).build()
        return graphQLSchema
    }

    private fun buildSchema(sdl: String): GraphQLSchema {
        // SchemaParser turns the SDL into a type registry, and makeExecutableSchema joins that
        // registry with the wiring; problems in the SDL or its wiring surface here as exceptions.
        val typeRegistry = SchemaParser().parse(sdl)
        val runtimeWiring = buildWiring()
        val schemaGenerator = SchemaGenerator()
        return schemaGenerator.makeExecutableSchema(typeRegistry, runtimeWiring)
    }

    /**
     * Creates a fresh builder, applies the DSL block to it and builds it, so every wiring type is
     * registered inside one block.
     */
    private fun newRuntimeWiring(body: RuntimeWiring.Builder.() -> Unit): RuntimeWiring =
        RuntimeWiring.newRuntimeWiring().also(body).build()

    /**
     * Lets the wiring read as nested blocks: it creates a type builder for typeName, applies body
     * to it and registers it with the outer builder.
     */
    private fun RuntimeWiring.Builder.addType(
        typeName: String, body: TypeRuntimeWiring.Builder.() -> Unit
    ): RuntimeWiring.Builder =
        this.type(TypeRuntimeWiring.newTypeWiring(typeName).also(body))

    /**
     * Field names in these blocks have to match fields declared in schema.graphql. Some fetchers
     * are read as properties and others come from a function call; each call runs once while this
     * wiring is built.
     */
    private fun buildWiring(): RuntimeWiring = newRuntimeWiring {
        addType("Query") {
            dataFetcher("wiki", wikiFetcher.byId)
            dataFetcher("wikis", wikiFetcher.wikis)
            dataFetcher("tableOfContents", tableOfContentsFetcher.byId)
            dataFetcher("article", articleFetcher.byId)
            dataFetcher("subscribedArticles", articleFetcher.subscribedArticles)
            dataFetcher("articleVersion", articleFetcher.byVersionId)
            dataFetcher("chapter", chapterFetcher.byId)
            dataFetcher("subscribedChapters", chapterFetcher.subscribedChapters)
            // globalUserInfo has no data of its own; its GlobalUserInfo child fields below get
            // their values from globalUserInfoFetcher.
            dataFetcher("globalUserInfo", this@GraphQLProvider.genericFetcher)
        }
        addType("Mutation") {
            dataFetcher("createWiki", wikiFetcher.create)
            dataFetcher("updateWiki", wikiFetcher.update)
            dataFetcher("deleteWiki", wikiFetcher.delete)
            // The article, chapter and table-of-contents mutations obtain their fetchers by
            // calling a function, unlike the wiki and subscription mutations, which use
            // properties.
            dataFetcher("createArticle", articleFetcher.create())
            dataFetcher("updateArticle", articleFetcher.update())
            dataFetcher("moveArticle", articleFetcher.move())
            dataFetcher("deleteArticle", articleFetcher.delete())
            dataFetcher("updateArticleEditingToken", articleFetcher.updateEditingToken())
            dataFetcher("deleteArticleEditingToken", articleFetcher.deleteEditingToken())
            dataFetcher("updateTableOfContents", tableOfContentsFetcher.update())
            dataFetcher("createChapter", chapterFetcher.create())
            dataFetcher("updateChapter", chapterFetcher.update())
            dataFetcher("deleteChapter", chapterFetcher.delete())
            dataFetcher("setSubscription", subscriptionFetcher.setSubscription)
            dataFetcher("setWikiOverview", globalUserInfoFetcher.setWikiOverview())
        }
        addType("Wiki") {
            dataFetcher("articles", articleFetcher.allByWiki)
            dataFetcher("articleCount", articleFetcher.countByWiki)
            dataFetcher("chapterCount", chapterFetcher.countByWiki)
            dataFetcher("chapters", chapterFetcher.allByWiki)
            dataFetcher("tableOfContents", tableOfContentsFetcher.byWikiId)
            dataFetcher("permissions", permissionFetcher.permissions)
            // userInfo is another pass-through; the UserInfo fields get the wiki through the local
            // context set by genericFetcher.
            dataFetcher("userInfo", this@GraphQLProvider.genericFetcher)
            dataFetcher("subscription", subscriptionFetcher.byWikiIds)
            // The same getUpdatedBy fetcher serves Wiki, Chapter, Article and ArticleVersion, so a
            // change to it affects all four types.
            dataFetcher("updatedBy", profileInfoFetcher.getUpdatedBy)
        }
        addType("Chapter") {
            dataFetcher("articles", articleFetcher.allByChapter)
            dataFetcher("chapters", chapterFetcher.allByChapter)
            dataFetcher("ancestors", ancestorFetcher.byChapterId)
            dataFetcher("tableOfContents", tableOfContentsFetcher.byChapterId)
            dataFetcher("updatedBy", profileInfoFetcher.getUpdatedBy)
            dataFetcher("wiki", wikiFetcher.byChapterId)
            dataFetcher("subscription", subscriptionFetcher.byChapterId)
        }
        addType("UserInfo") {
            dataFetcher("isManager", userInfoFetcher.isManager)
            dataFetcher("isWriter", userInfoFetcher.isWriter)
            dataFetcher("mayReadArticleVersionHistory", userInfoFetcher.mayReadArticleVersionHistory)
        }
        addType("GlobalUserInfo") {
            dataFetcher("mayCreateWiki", globalUserInfoFetcher.mayCreateWiki)
            dataFetcher("overview", globalUserInfoFetcher.wikiOverview)
        }
        addType("Article") {
            dataFetcher("ancestors", ancestorFetcher.byArticleId)
            dataFetcher("wiki", wikiFetcher.byArticleId)
            dataFetcher("articleVersions", articleFetcher.articleVersionsByArticleId)
            dataFetcher("updatedBy", profileInfoFetcher.getUpdatedBy)
            dataFetcher("subscription", subscriptionFetcher.byArticleId)
            dataFetcher("headings", articleFetcher.headingsByArticleId)
        }
        // ArticleWithTitle only needs ancestors and subscription wired here; its other fields fall
        // back to the default property fetcher.
        addType("ArticleWithTitle") {
            dataFetcher("ancestors", ancestorFetcher.byArticleWithTitleId)
            dataFetcher("subscription", subscriptionFetcher.byArticleWithTitleId)
        }
        // NaturalEnumValuesProvider matches each SDL enum value to the enum constant with the same
        // name, so the names in the SDL and in the generated enum classes must agree.
        addType("PermissionType") {
            enumValues(NaturalEnumValuesProvider(PermissionType::class.java))
        }
        addType("WikiOverviewDirection") {
            enumValues(NaturalEnumValuesProvider(WikiOverviewDirection::class.java))
        }
        addType("WikiOverviewDisplay") {
            enumValues(NaturalEnumValuesProvider(WikiOverviewDisplay::class.java))
        }
        addType("WikiOverviewSort") {
            enumValues(NaturalEnumValuesProvider(WikiOverviewSort::class.java))
        }
        // Abstract types in the SDL need a type resolver, or schema generation fails; these two
        // resolvers are declared as fields above.
        addType("TableOfContentsElement") {
            typeResolver(tableOfContentsElementResolver)
        }
        addType("Grantee") {
            typeResolver(granteeResolver)
        }
        addType("ArticleVersion") {
            dataFetcher("updatedBy", profileInfoFetcher.getUpdatedBy)
        }
        // These custom scalars come from GraphQLScalar, and each one must be registered for the
        // SDL to use its name.
        scalar(GraphQLScalar.WIKI_ID)
        scalar(GraphQLScalar.ARTICLE_ID)
        scalar(GraphQLScalar.ARTICLE_VERSION_ID)
        scalar(GraphQLScalar.CHAPTER_ID)
        scalar(GraphQLScalar.PARENT_ID)
        scalar(GraphQLScalar.TENANT_ID)
        scalar(GraphQLScalar.PERMISSION_ID)
        scalar(GraphQLScalar.ITEM_ID)
        scalar(GraphQLScalar.GRANTEE_ID)
        scalar(GraphQLScalar.PROFILE_ID)
        // ExtendedScalars.DateTime handles RFC 3339 date-time strings as OffsetDateTime values.
        scalar(ExtendedScalars.DateTime)
    }

}
