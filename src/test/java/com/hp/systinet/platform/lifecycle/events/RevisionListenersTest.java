/*
 * Checks that an approved tree goes back in progress only when a member gets a new revision, not
 * when it is changed in place. Setup builds ws under bs, starts approval on bs and asserts that
 * both records read APPROVED straight away. The tests then change ws's description through a plain
 * update, through an in-place UpdateCommand, and through the legacy store's metadata update, and
 * read bs's lifecycle status afterwards.
 */
package com.hp.systinet.platform.lifecycle.events;

import static org.junit.Assert.assertEquals;

import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.repository.command.UpdateCommand;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.systinet.platform.handlers.Event;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 37: a new revision of a tree member puts the approved tree back in progress; changes in place
 * do not. Through UPDATE and through the legacy AFTER_UPDATE_META.
 */
public class RevisionListenersTest extends ListenerTestSupport {

    /**
     * Static because JUnit uses a new instance per test; the process is published once per run.
     */
    private static boolean published;

    private ArtifactBase ws;
    private ArtifactBase bs;

    /** An approved tree of bs and ws. */
    @Before
    public void approvedTree() {
        if (!published) {
            publishProcess("Tree", true, null);
            published = true;
        }
        login("alice");
        ws = create("webServiceArtifact", "ws", null);
        bs = create("businessServiceArtifact", "bs", "services", ws);
        manageApprovalApi.startApproval(record(bs));
        assertEquals(LifecycleStatus.APPROVED, record(bs).getLifecycleStatus());
        assertEquals(LifecycleStatus.APPROVED, record(ws).getLifecycleStatus());
    }

    /**
     * Loads a fresh copy of the artifact, so nothing is stored until a caller passes the copy to
     * an update.
     */
    private ArtifactBase changed(ArtifactBase artifact) {
        ArtifactBase changed = load(artifact);
        changed.setDescription("changed");
        return changed;
    }

    @Test
    public void newRevisionPutsTheTreeInProgress() {
        update(changed(ws));

        assertEquals(LifecycleStatus.INPROGRESS, record(ws).getLifecycleStatus());
        assertEquals(LifecycleStatus.INPROGRESS, record(bs).getLifecycleStatus());
    }

    @Test
    public void changeInPlaceKeepsTheStatus() {
        // The true argument of UpdateCommand marks the change as in place, and the approved status
        // of bs survives it.
        repositoryService.updateArtifact(new UpdateCommand(changed(ws), true));

        assertEquals(LifecycleStatus.APPROVED, record(bs).getLifecycleStatus());
    }

    @Test
    public void legacyMetadataUpdateOfANewRevisionPutsTheTreeInProgress() throws Exception {
        // With the flag true the legacy update behaves as a change in place; with false it makes a
        // new revision. Each call loads ws again, so the second update starts from the current
        // stored state.
        legacyStore.update(changed(ws), true, Event.Type.BEFORE_UPDATE_META, Event.Type.AFTER_UPDATE_META);
        assertEquals(LifecycleStatus.APPROVED, record(bs).getLifecycleStatus());

        legacyStore.update(changed(ws), false, Event.Type.BEFORE_UPDATE_META, Event.Type.AFTER_UPDATE_META);
        assertEquals(LifecycleStatus.INPROGRESS, record(bs).getLifecycleStatus());
    }
}
