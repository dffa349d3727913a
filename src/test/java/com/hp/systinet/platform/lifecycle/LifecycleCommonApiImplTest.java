/*
 * Publishes one process for the class and checks three governance rules against business services
 * governed by it, each created by alice with one web service beneath. The tree is locked only
 * between alice's approval request and bob's yes vote; alice and carol may run governance
 * operations on the root while dave may not, and the refusal names the root; and an artifact dave
 * cannot read is still returned by the administrator read, with dave remaining the caller.
 */
package com.hp.systinet.platform.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalAccessException;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.security.auth.SecurityContext;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The common checks of the module (job 45): locks while in approval, who may run governance
 * operations on an artifact, and reading an artifact as the administrator.
 */
public class LifecycleCommonApiImplTest extends GovernedTestSupport {

    @Autowired
    private LifecycleCommonPrivateApi commonApi;

    /**
     * Static so that it outlives the per-test instances JUnit creates: the process is built and
     * published by the first test of the class only.
     */
    private static GovernanceProcess process;

    /** Development, approved by bob. */
    @Before
    public void process() {
        if (process == null) {
            process = newProcess("Common", "development", "testing");
            // bob as the only voter of the first stage keeps the approval pending until his vote;
            // with no voters it would pass at once and the lock would never be seen. Voters are
            // set before publishing, as the helper requires.
            setVoters(process.getStates().get(0), "bob");
            publish(process);
        }
    }

    @Test
    public void treeIsLockedOnlyWhileInApproval() {
        Uuid root = governedService("Locked", process);
        // governedService has already logged alice out, so she logs in again to read the forest
        // and query the locks.
        login("alice");
        Uuid child = null;
        // The tree holds the root and its one web service, so the last non-root record found is
        // that web service.
        for (GovernanceRecord r : governanceApi.getGovernanceFlatForest(root)) {
            child = r.isRoot() ? child : r.getArtifactUuid();
        }
        assertFalse(commonApi.isArtifactLocked(root));
        requestApproval("alice", root);
        assertTrue(commonApi.isArtifactLocked(root));
        assertTrue(commonApi.isArtifactLocked(child));
        // bob's vote is the only one the stage needs, so the approval ends and both locks are
        // released.
        voteYes("bob", root);
        assertFalse(commonApi.isArtifactLocked(root));
        assertFalse(commonApi.isArtifactLocked(child));
    }

    @Test
    public void governanceOperationNeedsWriteAccessOrProcessAdministrator() {
        Uuid root = governedService("Permitted", process);
        login("alice");
        assertTrue(commonApi.hasPermittedGovernanceOperationOnInstance(root));
        commonApi.checkPermittedGovernanceOperationOnInstanceAndThrowEx(root);
        // Logins stack, so alice is popped before carol acts; dave stays logged in and is popped
        // by the logout after each test.
        logout();

        login("carol");
        assertTrue(commonApi.hasPermittedGovernanceOperationOnInstance(root));
        logout();

        login("dave");
        assertFalse(commonApi.hasPermittedGovernanceOperationOnInstance(root));
        try {
            commonApi.checkPermittedGovernanceOperationOnInstanceAndThrowEx(root);
            fail();
        } catch (LifecycleIllegalAccessException e) {
            // The root's uuid must appear in the refusal message.
            assertTrue(e.getMessage(), e.getMessage().contains(root.toString()));
        }
    }

    @Test
    public void artifactAsAdminIsReadEvenWhenTheCallerMayNot() {
        login("alice");
        Uuid uuid = create("businessServiceArtifact", "Hidden");
        logout();
        login("dave");
        // Under dave's own rights the artifact reads as null.
        assertNull(repositoryService.getArtifact(uuid));
        assertEquals("Hidden", commonApi.getArtifactAsAdmin(uuid, ArtifactPartSelector.ALL_PROPERTIES).getName());
        // The administrator read leaves dave as the current security context.
        assertEquals("dave", SecurityContext.current().getName());
    }
}
