package de.braretix.wikiservice.graphql

import graphql.execution.instrumentation.Instrumentation
import graphql.kickstart.execution.GraphQLObjectMapper
import graphql.kickstart.execution.GraphQLQueryInvoker
import graphql.kickstart.execution.error.GraphQLErrorHandler
import graphql.kickstart.servlet.GraphQLConfiguration
import graphql.kickstart.servlet.GraphQLHttpServlet
import graphql.schema.GraphQLSchema
import org.springframework.boot.web.servlet.ServletRegistrationBean
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * Serves the schema at /graphql (GET and POST) with the instrumentation, error handler and context
 * builder that GraphQLProvider and AuthenticatedGraphQLContextBuilder define. The JWT filter chain
 * covers this servlet as well.
 */
@Configuration
class GraphQLServletConfiguration {
    @Bean
    fun graphQLServlet(
        schema: GraphQLSchema,
        instrumentation: Instrumentation,
        graphQLErrorHandler: GraphQLErrorHandler,
        contextBuilder: AuthenticatedGraphQLContextBuilder,
    ): ServletRegistrationBean<GraphQLHttpServlet> {
        // The context builder, instrumentation and error handler all come from the injected beans.
        // If one is left out of this chain, that bean is no longer used for requests.
        val configuration = GraphQLConfiguration.with(schema)
            .with(contextBuilder)
            .with(GraphQLQueryInvoker.newBuilder().withInstrumentation(instrumentation).build())
            .with(GraphQLObjectMapper.newBuilder().withGraphQLErrorHandler(graphQLErrorHandler).build())
            .build()
        // A servlet pattern without a wildcard, so only the exact path /graphql is matched and
        // paths below it are not.
        return ServletRegistrationBean(GraphQLHttpServlet.with(configuration), "/graphql")
    }
}
