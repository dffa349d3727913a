/*
 * Checks that artifacts in a tree waiting for approval are locked against change. Once per run,
 * setup publishes a process that takes a vote from one user, so startApproval on bs leaves the
 * whole tree in transition. The tests then try a repository update, a multi-artifact ownership
 * change, a delete, an ACL change under a custom locking configuration, and legacy update and
 * remove calls. Repository paths fail with EventVetoException, batch changes report per-artifact
 * failures, and legacy paths fail with RepositoryException carrying ACCESS_DENIED.
 */
package com.hp.systinet.platform.lifecycle.events.approvallocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.systinet.platform.lifecycle.events.ListenerTestSupport;
import com.hp.systinet.platform.lifecycle.impl.ApprovalLockingController;
import com.hp.systinet.repository.events.RepositoryEvent;
import com.hp.systinet.repository.exceptions.EventVetoException;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.structures.FailInfo;
import com.hp.systinet.repository.structures.ResultStatus;
import com.hp.systinet.security.acl.Action;
import com.hp.systinet.security.acl.PrincipalCategory;
import com.hp.systinet.security.acl.PrincipalWithActions;
import com.systinet.platform.RepositoryException;
import com.systinet.platform.handlers.Event;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.systinet.platform.ClientExceptionCodes;

/**
 * Job 31: while a tree waits for approval its artifacts cannot be changed, neither through the
 * repository nor through the legacy store, unless the locking controller lets the event through.
 */
public class LockArtifactTest extends ListenerTestSupport {

    /**
     * Static, so the voted process is published only once across the per-test instances.
     */
    private static boolean published;

    /**
     * Injected so that one test can switch locking off with a configuration of its own and switch
     * it back on.
     */
    @Autowired
    private ApprovalLockingController approvalLockingController;

    private ArtifactBase ws;
    private ArtifactBase bs;

    /** A tree of a business service and its web service, waiting for carol's vote. */
    @Before
    public void treeInApproval() {
        if (!published) {
            publishProcess("Voted", true, "carol");
            published = true;
        }
        login("alice");
        ws = create("webServiceArtifact", "ws", null);
        bs = create("businessServiceArtifact", "bs", "services", ws);
        manageApprovalApi.startApproval(record(bs));
        // Approval was started on bs, yet ws reports being in transition, so the lock covers the
        // tree's children as well as the root.
        assertTrue(record(ws).getInTransition());
    }

    @Test
    public void changeOfAnArtifactInApprovalIsVetoedUntilTheApprovalEnds() {
        ArtifactBase changed = load(ws);
        changed.setDescription("changed");
        try {
            update(changed);
            fail("locked");
        } catch (EventVetoException e) {
            // Checking the message ties the veto to approval locking rather than to some other
            // listener that might also veto.
            assertTrue(e.getMessage(), e.getMessage().contains("cannot be changed while its governance tree waits"));
        }

        // Once the approval is cancelled, the same unsaved copy is accepted, because the vetoed
        // update stored nothing.
        manageApprovalApi.cancelApproval(record(bs));
        update(changed);
        assertEquals("changed", load(ws).getDescription());
    }

    @Test
    public void lockedArtifactIsDroppedFromAChangeOfSeveralArtifacts() {
        ArtifactBase free = create("webServiceArtifact", "free", null);

        // bs is locked and free is not; the call still succeeds overall, lists bs as the only
        // failure, changes free's owner and leaves bs's owner as before.
        ResultStatus status = repositoryService.changeDataOwnership(Arrays.asList(bs.get_uuid(), free.get_uuid()), "bob");

        List<FailInfo> failures = status.getFailInfos();
        assertEquals(1, failures.size());
        assertEquals(bs.get_uuid(), failures.get(0).getUuid());
        assertTrue(failures.get(0).getMessage().contains("is locked"));
        assertEquals("alice", load(bs).get_owner());
        assertEquals("bob", repositoryService.getArtifact(free.get_uuid()).get_owner());
    }

    @Test
    public void vetoedDeletionKeepsTheArtifactGoverned() {
        try {
            repositoryService.deleteArtifact(ws.get_uuid());
            fail("locked");
        } catch (EventVetoException expected) {
        }
        assertTrue(repositoryService.existsArtifact(ws.get_uuid()));
        assertTrue(governed(ws));
        assertEquals(bs.get_uuid(), parent(ws));
    }

    @Test
    public void lockingConfigurationOfTheThreadDecidesWhichEventsPass() {
        List<PrincipalWithActions> read = Collections.singletonList(
                new PrincipalWithActions("dave", PrincipalCategory.USER, Arrays.asList(Action.READ)));
        // This configuration lets through only events that report being in place; a new revision
        // reports otherwise and is still vetoed.
        ApprovalLockingController.LockingConfiguration inPlaceOnly = new ApprovalLockingController.LockingConfiguration() {
            public boolean shouldAllow(RepositoryEvent event) {
                return event.isInPlace();
            }
        };
        // From here until enableApprovalLocking, events are judged by inPlaceOnly instead of by
        // the normal lock.
        approvalLockingController.disableApprovalLocking(inPlaceOnly);
        try {
            repositoryService.addAcl(Arrays.asList(bs.get_uuid()), read);
            try {
                update(load(bs));
                fail("a new revision is not in place");
            } catch (EventVetoException expected) {
            }
        } finally {
            // enableApprovalLocking hands back the configuration that was installed. Running it in
            // finally restores locking even when an assert inside fails, so later tests do not run
            // unlocked.
            assertEquals(inPlaceOnly, approvalLockingController.enableApprovalLocking());
        }
        // Logging in as the user who was granted READ shows that the ACL change made while locking
        // was relaxed was really stored.
        login("dave");
        assertEquals("bs", repositoryService.getArtifact(bs.get_uuid()).getName());
        logout();
        // With locking back on, the same ACL change is vetoed again.
        try {
            repositoryService.addAcl(Arrays.asList(bs.get_uuid()), read);
            fail("locked again");
        } catch (EventVetoException expected) {
        }
    }

    @Test
    public void legacyUpdateAndRemovalOfAnArtifactInApprovalAreDenied() {
        ArtifactBase changed = load(bs);
        changed.setName("changed");
        try {
            // The legacy store reports the lock as a RepositoryException with ACCESS_DENIED
            // instead of a veto exception.
            legacyStore.update(changed, false, Event.Type.BEFORE_UPDATE_DOCUMENT, Event.Type.AFTER_UPDATE_DOCUMENT);
            fail("locked");
        } catch (RepositoryException e) {
            assertEquals(ClientExceptionCodes.ACCESS_DENIED, e.getCode());
        }
        assertEquals("bs", load(bs).getName());

        try {
            legacyStore.remove(ws.get_uuid(), false);
            fail("locked");
        } catch (RepositoryException e) {
            assertEquals(ClientExceptionCodes.ACCESS_DENIED, e.getCode());
        }
        assertTrue(repositoryService.existsArtifact(ws.get_uuid()));
        assertTrue(governed(ws));
    }
}
