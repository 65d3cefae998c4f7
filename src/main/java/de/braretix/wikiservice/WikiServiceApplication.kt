/*
 * Boots the Spring application. The single annotated class turns on component scanning and
 * auto-configuration, JPA auditing, JPA repositories built through a custom factory bean, async
 * methods, scheduled tasks and scanning for configuration-properties classes.
 */
package de.braretix.wikiservice

import de.braretix.wikiservice.persistence.impl.CustomRepositoryFactoryBean
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.boot.context.properties.ConfigurationPropertiesScan
import org.springframework.boot.security.autoconfigure.UserDetailsServiceAutoConfiguration
import org.springframework.data.jpa.repository.config.EnableJpaAuditing
import org.springframework.data.jpa.repository.config.EnableJpaRepositories
import org.springframework.scheduling.annotation.EnableAsync
import org.springframework.scheduling.annotation.EnableScheduling

/**
 * Excluding this auto-configuration stops Spring Boot from creating its default in-memory user
 * with a generated password.
 */
@SpringBootApplication(exclude = [UserDetailsServiceAutoConfiguration::class])
@EnableJpaAuditing
@EnableJpaRepositories(repositoryFactoryBeanClass = CustomRepositoryFactoryBean::class)
@EnableAsync
@EnableScheduling
@ConfigurationPropertiesScan
class WikiServiceApplication

fun main(args: Array<String>) {
    runApplication<WikiServiceApplication>(*args)
}
