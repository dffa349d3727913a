package com.hp.systinet.repository;

import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.security.acl.Action;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Access tests on artifacts, delegating to {@link RepositoryService}.
 */
public class RepositoryAcl {

    @Autowired
    private RepositoryService repositoryService;

    /**
     * True when the current context may perform all the actions on the artifact.
     */
    public boolean testAccess(Uuid uuid, Action[] actions) {
        for (Action action : actions) {
            if (!repositoryService.testAccess(uuid, action)) {
                return false;
            }
        }
        return true;
    }
}
