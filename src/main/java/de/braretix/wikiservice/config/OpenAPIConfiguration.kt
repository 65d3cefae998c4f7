/*
 * Shapes the OpenAPI document that springdoc generates. The companion initializer changes global
 * springdoc settings so that ID wrapper types appear as plain strings and the resolver-supplied
 * AuthContext parameter is hidden. The first bean sets document-wide security and metadata, and
 * the customizer patches one generated schema once the model is built.
 */
package de.braretix.wikiservice.config

import de.braretix.search.shared.model.SearchableId
import de.braretix.wikiservice.application.model.ArticleDto
import de.braretix.wikiservice.authorization.AuthContext
import de.braretix.wikiservice.model.ArticleId
import de.braretix.wikiservice.model.ArticleVersionId
import de.braretix.wikiservice.model.ChapterId
import de.braretix.wikiservice.model.DriveDocumentId
import de.braretix.wikiservice.model.GranteeId
import de.braretix.wikiservice.model.ItemId
import de.braretix.wikiservice.model.ParentId
import de.braretix.wikiservice.model.ProfileId
import de.braretix.wikiservice.model.TenantId
import de.braretix.wikiservice.model.WikiId
import de.braretix.wikiservice.translation.model.TranslationMetaData
import io.swagger.v3.core.jackson.ModelResolver
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.info.Info
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.security.SecurityRequirement
import org.springdoc.core.customizers.OpenApiCustomizer
import org.springdoc.core.utils.SpringDocUtils
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
internal class OpenAPIConfiguration {

    companion object {
        /**
         * Runs when the class is loaded; SpringDocUtils.getConfig() holds static configuration, so
         * these settings apply to the whole application, not to one bean.
         */
        init {
            // Enums are emitted as shared component schemas and referenced, not inlined at every
            // use.
            ModelResolver.enumsAsRef = true
            SpringDocUtils.getConfig()
                .addRequestWrapperToIgnore(AuthContext::class.java)
                .replaceWithClass(TenantId::class.java, String::class.java)
                .replaceWithClass(ProfileId::class.java, String::class.java)
                .replaceWithClass(ArticleId::class.java, String::class.java)
                .replaceWithClass(ChapterId::class.java, String::class.java)
                .replaceWithClass(ArticleVersionId::class.java, String::class.java)
                .replaceWithClass(WikiId::class.java, String::class.java)
                .replaceWithClass(ItemId::class.java, String::class.java)
                .replaceWithClass(SearchableId::class.java, String::class.java)
                .replaceWithClass(ParentId::class.java, String::class.java)
                .replaceWithClass(GranteeId::class.java, String::class.java)
                .replaceWithClass(DriveDocumentId::class.java, String::class.java)
        }
    }

    @Bean
    fun wikiAPIDocumentation(): OpenAPI {
        return OpenAPI()
            .security(listOf(SecurityRequirement().addList("oauth2")))
            .info(
                Info()
                    .title("Just Wiki API")
                    .version("1.0.0")
            )
    }

    // Points the property "sourceData" of TranslationMetaDataArticleDto at the ArticleDto schema
    @Bean
    fun articleDtoSourceDataCustomizer(): OpenApiCustomizer {
        return OpenApiCustomizer { openApi ->
            val articleDto = ArticleDto::class.java.simpleName
            val articleDtoRef = Schema<Any>().apply { `$ref` = "#/components/schemas/$articleDto" }

            // Each safe call stops silently if the components, that schema or its properties are
            // absent; put replaces any existing sourceData entry.
            openApi.components
                ?.schemas
                ?.get(TranslationMetaData::class.java.simpleName + articleDto)
                ?.properties
                ?.put("sourceData", articleDtoRef)
        }
    }
}
