/*
 * Tests the domain-move listeners on a governed tree of business service, web service and endpoint
 * that is created again for each test under a default process. Moves go through the repository
 * service, and the results are checked by reloading each artifact's domain and reading the access
 * lists.
 */
package com.hp.systinet.platform.lifecycle.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.systinet.repository.exceptions.EventVetoException;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.security.acl.Action;
import com.hp.systinet.security.acl.PrincipalCategory;
import com.hp.systinet.security.acl.PrincipalWithActions;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 36: a governed tree moves to another domain as a whole, led by its root, and the role entries
 * of the moved artifacts' access lists follow them.
 */
public class MoveDomainListenersTest extends ListenerTestSupport {

    /**
     * Static, so the default process is published once per test class and later tests reuse it.
     */
    private static boolean published;

    private ArtifactBase ep;
    private ArtifactBase ws;
    private ArtifactBase bs;

    @Before
    public void tree() {
        // Because the process is the default, each new business service is governed, and the web
        // service and endpoint it aggregates join its tree.
        if (!published) {
            publishProcess("Tree", true, null);
            published = true;
        }
        login("alice");
        ep = create("endpointArtifact", "ep", null);
        ws = create("webServiceArtifact", "ws", "endpoints", ep);
        // Created child first, so each relation target exists before its source names it.
        bs = create("businessServiceArtifact", "bs", "services", ws);
    }

    private String domain(ArtifactBase artifact) {
        return load(artifact).get_domainId();
    }

    @Test
    public void movedRootTakesItsTreeToTheDomain() {
        // Only the root is moved; the listeners take its web service and endpoint along.
        repositoryService.moveToDomain(bs.get_uuid(), "productionDomain");

        assertEquals("productionDomain", domain(bs));
        assertEquals("productionDomain", domain(ws));
        assertEquals("productionDomain", domain(ep));
    }

    @Test
    public void governedChildMovesOnlyToTheDomainOfItsRoot() {
        try {
            // Moving a child on its own is vetoed, and the child stays in defaultDomain, where the
            // tree was created.
            repositoryService.moveToDomain(ws.get_uuid(), "productionDomain");
            fail("not the domain of the root");
        } catch (EventVetoException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("cannot be moved to a domain other than"));
        }
        assertEquals("defaultDomain", domain(ws));

        // A move to the root's own domain is allowed, and the endpoint stays there as well.
        repositoryService.moveToDomain(ws.get_uuid(), "defaultDomain");
        assertEquals("defaultDomain", domain(ep));
    }

    @Test
    public void roleEntriesOfAGovernedArtifactFollowItToTheDomain() {
        repositoryService.moveToDomain(bs.get_uuid(), "developmentDomain");

        int roles = 0;
        for (PrincipalWithActions entry : repositoryService.getAcl(bs.get_uuid())) {
            if (PrincipalCategory.ROLE.equals(entry.getPrincipalCategory())) {
                assertEquals(entry.toString(), "developmentDomain", entry.getRoleDomainId());
                roles++;
            }
        }
        // Checks that the loop found at least one role entry, so the domain checks inside it
        // actually ran.
        assertTrue(roles > 0);
    }

    @Test
    public void ungovernedArtifactGetsTheDefaultAccessOfTheDomain() {
        ArtifactBase alone = create("endpointArtifact", "alone", null);
        // Nothing aggregates this endpoint, so it is not governed and takes the plain move path.
        assertFalse(governed(alone));
        // Grants READ to the Shared role of defaultDomain; bob's successful read below shows he
        // can see the artifact before the move.
        repositoryService.addAcl(Arrays.asList(alone.get_uuid()), Arrays.asList(
                new PrincipalWithActions("Shared", "defaultDomain", Arrays.asList(Action.READ))));
        login("bob");
        assertNotNull(repositoryService.getArtifact(alone.get_uuid()));
        logout();

        repositoryService.moveToDomain(alone.get_uuid(), "developmentDomain");

        login("bob");
        // A null read after the move shows bob lost access once the artifact left defaultDomain.
        assertNull("the Provider entry of defaultDomain is gone", repositoryService.getArtifact(alone.get_uuid()));
        logout();
        PrincipalWithActions shared = null;
        for (PrincipalWithActions entry : repositoryService.getAcl(alone.get_uuid())) {
            if ("Shared".equals(entry.getPrincipal())) {
                shared = entry;
            }
        }
        // Requires the Shared entry to exist; if it were absent, shared would be null and this
        // line would throw.
        assertEquals("developmentDomain", shared.getRoleDomainId());
    }
}
