/*
 * Takes snapshots of an artifact's governance record at chosen moments. They come from the live
 * record while it exists and from governance history afterwards. A two-stage process is built and
 * published once and kept in a static field for all tests. Its first stage needs one user's vote
 * and then promotes on its own to the second stage. Each test captures dates with pause between
 * governing, requesting approval, voting and ungoverning. It then checks stage, promotion and
 * process in the snapshots for those dates.
 */
package com.hp.systinet.platform.lifecycle.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.GovernedTestSupport;
import com.hp.systinet.platform.lifecycle.snapshot.domain.GovernanceRecordSnapshot;
import com.hp.systinet.platform.lifecycle.snapshot.domain.GovernanceTreeSnapshot;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Governance as of a time (job 43): snapshots of governance records from the current record and
 * the governance history.
 */
public class SnapshotApiImplTest extends GovernedTestSupport {

    @Autowired
    private SnapshotApi snapshotApi;

    private static GovernanceProcess process;

    /** Development (approved by bob, then on to Testing automatically) and Testing. */
    @Before
    public void process() {
        // Publishes the process only for the first test, because later test instances see the
        // static field already set.
        if (process == null) {
            process = newProcess("Snapshots", "development", "testing");
            // Approving the first stage moves the artifact on to the second stage with no further
            // request.
            process.getStates().get(0).setAutomaticPromotionNextState(process.getStates().get(1).getState());
            setVoters(process.getStates().get(0), "bob");
            publish(process);
        }
    }

    /**
     * Sleeps 10 ms before and after reading the clock, so the date sits strictly between the
     * surrounding steps.
     */
    private static Date pause() throws InterruptedException {
        Thread.sleep(10);
        Date now = new Date();
        Thread.sleep(10);
        return now;
    }

    @Test
    public void snapshotsFollowStagesAndPromotionOverTime() throws Exception {
        Uuid root = governedService("Snapshot", process);
        Date governed = pause();
        GovernanceRecord pending = requestApproval("alice", root);
        Date voting = pause();

        login("alice");
        // While the vote is open, the snapshot for now carries the pending promotion's uuid.
        GovernanceRecordSnapshot inTransition = snapshotApi.getGovernanceRecordSnapshot(root, new Date());
        assertEquals(pending.getPromotionUuid(), inTransition.getPromotionUuid());
        logout();

        // The single required yes vote approves the request, and the automatic promotion then
        // moves the artifact to testing.
        voteYes("bob", root);
        Date promoted = pause();
        login("alice");
        // At the time just after governing, the snapshot shows the first stage, no promotion and
        // the published process's base uuid.
        GovernanceRecordSnapshot atGovern = snapshotApi.getGovernanceRecordSnapshot(root, governed);
        assertEquals(stage("development"), atGovern.getState());
        assertNull(atGovern.getPromotionUuid());
        assertEquals(process.getBaseUuid(), atGovern.getProcessUuid());

        // The time captured between request and vote still shows the first stage, but with the
        // pending promotion.
        GovernanceRecordSnapshot duringVote = snapshotApi.getGovernanceRecordSnapshot(root, voting);
        assertEquals(stage("development"), duringVote.getState());
        assertEquals(pending.getPromotionUuid(), duringVote.getPromotionUuid());

        assertEquals(stage("testing"), snapshotApi.getGovernanceRecordSnapshot(root, promoted).getState());
        // The overload without a time gives the current state.
        assertEquals(stage("testing"), snapshotApi.getGovernanceRecordSnapshot(root).getState());
    }

    @Test
    public void treeSnapshotHoldsEveryMemberAndHistoryOutlivesGovernance() throws Exception {
        Uuid root = governedService("Tree", process);
        Date governed = pause();
        login("alice");
        GovernanceTreeSnapshot tree = snapshotApi.getGovernanceTreeSnapshot(root);
        assertEquals(root, tree.getRootArtifactUuid());
        // Two members are expected in the tree, each pointing back to the root and starting in the
        // first stage.
        assertEquals(2, tree.getSnapshotTree().size());
        for (GovernanceRecordSnapshot member : tree.getSnapshotTree().values()) {
            assertEquals(root, member.getRootArtifactUuid());
            assertEquals(stage("development"), member.getState());
        }

        // After ungoverning, history still answers for the earlier time, while the current time
        // gives null.
        manageGovernanceApi.ungovernArtifactWithSubtree(root);
        assertEquals(stage("development"), snapshotApi.getGovernanceRecordSnapshot(root, governed).getState());
        assertNull(snapshotApi.getGovernanceRecordSnapshot(root, new Date()));
    }

    @Test
    public void missingArtifactOrTimeBeforeGovernance() throws Exception {
        Date before = pause();
        Uuid root = governedService("Early", process);
        login("alice");
        // A time before the artifact was governed yields null rather than an error.
        assertNull(snapshotApi.getGovernanceRecordSnapshot(root, before));
        try {
            // An unknown uuid is rejected with an IllegalArgumentException carrying a fixed
            // message.
            snapshotApi.getGovernanceRecordSnapshot(new Uuid("no-such-artifact"), new Date());
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Artifact must exist.", e.getMessage());
        }
        // An artifact that was never governed has no tree, so asking for its tree snapshot throws.
        Uuid free = create("webServiceArtifact", "Free");
        try {
            snapshotApi.getGovernanceTreeSnapshot(free);
            fail();
        } catch (IllegalArgumentException e) {
            assertNotNull(e.getMessage());
        }
    }

    /**
     * Looks up the stage category by its full value, built from the STAGES prefix, a colon and the
     * stage name.
     */
    private Category stage(String name) {
        return governanceApi.getLifecycleStage(STAGES + ":" + name);
    }
}
