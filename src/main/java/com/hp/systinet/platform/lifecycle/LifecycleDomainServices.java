package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.platform.lifecycle.process.InitialStageInitialization;
import com.hp.systinet.platform.lifecycle.process.ResponsibilityApi;
import com.hp.systinet.repository.RepositoryService;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Gives the persisted lifecycle objects the services their behaviour needs. Hibernate creates
 * those objects, so they reach the services through the one instance of this bean.
 */
public class LifecycleDomainServices implements InitializingBean {

    private static volatile LifecycleDomainServices instance;

    @Autowired(required = false)
    private RepositoryService repositoryService;

    @Autowired(required = false)
    private ResponsibilityApi responsibilityApi;

    @Autowired(required = false)
    private InitialStageInitialization initialStageInitialization;

    /**
     * Publishes this bean to the domain objects.
     */
    public void afterPropertiesSet() {
        instance = this;
    }

    /**
     * Returns the services of the running application context.
     *
     * @throws IllegalStateException when no context has created this bean
     */
    public static LifecycleDomainServices get() {
        if (instance == null) {
            throw new IllegalStateException("The lifecycle domain services are not initialized.");
        }
        return instance;
    }

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    public ResponsibilityApi getResponsibilityApi() {
        return responsibilityApi;
    }

    public InitialStageInitialization getInitialStageInitialization() {
        return initialStageInitialization;
    }
}
