/*
 * Checks how deleting, purging and undeleting an artifact reshape a governance tree, both through
 * the repository service and through the legacy store. Before each test, a fresh tree is built in
 * which bs aggregates ws1 and ws2, and both of them aggregate ep. Each test removes or restores
 * one member and then reads the governed flag, the record and the parent link through helpers
 * inherited from ListenerTestSupport. ep has two sources but only one tree parent, so the tests
 * first ask which web service holds it instead of assuming one.
 */
package com.hp.systinet.platform.lifecycle.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.repository.sdm.ArtifactBase;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 35: deleting, purging and undeleting an artifact keeps the governed trees whole, through the
 * repository's DELETE, PURGE and UNDELETE events and through the legacy remove and undelete events.
 */
public class RemovalListenersTest extends ListenerTestSupport {

    /**
     * JUnit creates a new instance for every test, so only a static flag stops the "Tree" process
     * from being published again before each test.
     */
    private static boolean published;

    private ArtifactBase ep;
    private ArtifactBase ws1;
    private ArtifactBase ws2;
    private ArtifactBase bs;

    /** bs aggregates ws1 and ws2, which both aggregate ep. */
    @Before
    public void tree() {
        if (!published) {
            publishProcess("Tree", true, null);
            published = true;
        }
        login("alice");
        ep = create("endpointArtifact", "ep", null);
        ws1 = create("webServiceArtifact", "ws1", "endpoints", ep);
        ws2 = create("webServiceArtifact", "ws2", "endpoints", ep);
        bs = create("businessServiceArtifact", "bs", "services", ws1, ws2);
    }

    /**
     * Resolves at run time which of the two web services the tree made ep's parent, using the uuid
     * that parent(ep) returns.
     */
    private ArtifactBase parentOfEndpoint() {
        return parent(ep).equals(ws1.get_uuid()) ? ws1 : ws2;
    }

    /**
     * Comparing references is enough here because callers only pass this instance's own ws1 or
     * ws2.
     */
    private ArtifactBase otherService(ArtifactBase ws) {
        return ws == ws1 ? ws2 : ws1;
    }

    @Test
    public void deletedArtifactIsUngovernedAfterItsChildrenRejoin() {
        // Deleting the service that holds ep forces ep to move under the other service, which
        // still aggregates it.
        ArtifactBase deleted = parentOfEndpoint();

        repositoryService.deleteArtifact(deleted.get_uuid());

        assertFalse(governed(deleted));
        assertEquals(otherService(deleted).get_uuid(), parent(ep));
        assertTrue(governed(bs));
    }

    @Test
    public void deletedArtifactTakesTheChildrenThatCannotRejoin() {
        // Picks the service that does not hold ep and gives it an endpoint of its own; "own" has
        // no other source, so it cannot rejoin anywhere when its parent goes.
        ArtifactBase deleted = otherService(parentOfEndpoint());
        ArtifactBase own = create("endpointArtifact", "own", null);
        ArtifactBase changed = load(deleted);
        changed.addRelation("endpoints", own.get_uuid());
        update(changed);
        assertEquals(deleted.get_uuid(), parent(own));

        repositoryService.deleteArtifact(deleted.get_uuid());

        assertFalse(governed(deleted));
        assertFalse(governed(own));
        // ep stays governed because its parent is the other service, which was not deleted.
        assertTrue(governed(ep));
    }

    @Test
    public void purgedArtifactLosesItsGovernanceData() {
        ArtifactBase purged = parentOfEndpoint();

        repositoryService.purgeArtifact(purged.get_uuid());

        // Unlike a delete, which leaves a record that reads as ungoverned, a purge leaves no
        // record at all.
        assertNull(record(purged));
        assertEquals(otherService(purged).get_uuid(), parent(ep));
    }

    @Test
    public void undeletedArtifactJoinsItsGovernedSourceOrIsDefaultGoverned() {
        // ws1 is deleted first so that, when bs comes back, none of its former tree is governed;
        // bs then becomes a default-governed root, and undeleting ws1 afterwards puts it under bs
        // again.
        repositoryService.deleteArtifact(ws1.get_uuid());
        repositoryService.deleteArtifact(bs.get_uuid());
        assertFalse(governed(bs));

        repositoryService.undeleteArtifact(bs.get_uuid());
        assertTrue(record(bs).isRoot());
        assertEquals(Boolean.TRUE, record(bs).getDefaultGovernance());

        repositoryService.undeleteArtifact(ws1.get_uuid());
        assertEquals(bs.get_uuid(), parent(ws1));
    }

    @Test
    public void legacyRemovalAndUndeleteKeepTheTreeWhole() throws Exception {
        ArtifactBase deleted = parentOfEndpoint();
        // With the flag false, the legacy remove leaves the artifact ungoverned and moves ep, as a
        // repository delete does; with true (below) no record is left, as after a purge.
        legacyStore.remove(deleted.get_uuid(), false);
        assertFalse(governed(deleted));
        assertEquals(otherService(deleted).get_uuid(), parent(ep));

        legacyStore.undelete(deleted.get_uuid());
        // The legacy undelete puts the artifact back under bs, its governed source.
        assertEquals(bs.get_uuid(), parent(deleted));

        legacyStore.remove(deleted.get_uuid(), true);
        assertNull(record(deleted));
    }
}
