/*
 * Tells Spring Data JPA which implementation class backs each repository. Entities extending
 * DeletionFlagModel get DeletionFlagRepository, whose deletes only flag rows, and all other
 * entities get the standard SimpleJpaRepository. The factory bean only swaps in the inner factory,
 * and the choice is made per repository from its domain type.
 */
package de.braretix.wikiservice.persistence.impl

import de.braretix.wikiservice.persistence.model.DeletionFlagModel
import jakarta.persistence.EntityManager
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.support.JpaRepositoryFactory
import org.springframework.data.jpa.repository.support.JpaRepositoryFactoryBean
import org.springframework.data.jpa.repository.support.SimpleJpaRepository
import org.springframework.data.repository.core.RepositoryMetadata
import org.springframework.data.repository.core.support.RepositoryFactorySupport

/**
 * [JpaRepositoryFactoryBean] for creating [DeletionFlagRepository] for [DeletionFlagModel] classes.
 */
internal class CustomRepositoryFactoryBean<R : JpaRepository<T, I>, T : Any, I : Any>(
    repositoryInterface: Class<out R>,
) : JpaRepositoryFactoryBean<R, T, I>(repositoryInterface) {
    /**
     * Spring Data calls this when it sets up the repository bean, and the returned factory picks
     * the base class.
     */
    override fun createRepositoryFactory(
        entityManager: EntityManager,
    ): RepositoryFactorySupport = CustomRepositoryFactory(entityManager)

    private class CustomRepositoryFactory(
        entityManager: EntityManager,
    ) : JpaRepositoryFactory(entityManager) {
        // isAssignableFrom also matches subclasses, so an entity extending a subclass of
        // DeletionFlagModel still gets the flagging repository.
        override fun getRepositoryBaseClass(
            metadata: RepositoryMetadata,
        ): Class<*> {
            // default base repository in CustomRepositoryFactoryBean
            @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
            return if (
                DeletionFlagModel::class.java.isAssignableFrom(
                    metadata.domainType,
                )
            ) {
                DeletionFlagRepository::class.java
            } else {
                SimpleJpaRepository::class.java
            }
        }
    }
}
