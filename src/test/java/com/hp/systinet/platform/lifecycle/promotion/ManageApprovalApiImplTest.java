/*
 * Tests requesting approval of a tree, approving it, cancelling or failing its promotion, and
 * rolling back the last approval through manageApprovalApi. The tree is always a business service
 * with a web service below it. Two processes are used: voted, where Development needs one vote
 * from bob, and unvoted, where a request is approved at once. governedTree builds the tree as
 * alice and logs out, so each test logs in as whoever acts next. The checks cover the root and
 * child governance records, approval data, approval history, user events and audit records, all
 * read back after each call.
 */
package com.hp.systinet.platform.lifecycle.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.audit.EventResult;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalAccessException;
import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord.ApprovalStatus;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 16, 17, 19, 20 and 21: requesting approval of a tree, completing, cancelling and failing
 * the promotion, and rolling back the last approval.
 */
public class ManageApprovalApiImplTest extends PromotionTestSupport {

    private GovernanceProcess voted;
    private GovernanceProcess unvoted;

    @Before
    public void processes() {
        if (voted == null) {
            voted = publishProcess("Voted by bob", voter("user", "bob", 1));
            unvoted = publishProcess("Without voters");
        }
    }

    /** As alice: a web service and a business service above it, the tree governed by the process. */
    private GovernanceRecord governedTree(String name, GovernanceProcess process) {
        login("alice");
        ArtifactBase ws = newArtifact("webServiceArtifact", name + " WS", null);
        ArtifactBase bs = newArtifact("businessServiceArtifact", name, "services", ws.get_uuid());
        GovernanceRecord root = manageGovernanceApi.governArtifact(bs.get_uuid(), process.getId());
        // Logging out leaves the choice of the acting user to the test.
        logout();
        return root;
    }

    /**
     * The second entry of the flat forest is taken as the child. The size check makes a changed
     * tree fail here rather than silently pick a wrong record.
     */
    private Uuid childOf(GovernanceRecord root) {
        List<GovernanceRecord> tree = governanceApi.getGovernanceFlatForest(root.getArtifactUuid());
        assertEquals(2, tree.size());
        return tree.get(1).getArtifactUuid();
    }

    /**
     * Returns null while no approval has finished, as the waiting test relies on.
     */
    private ApprovalHistoryRecord lastHistory(Uuid uuid) {
        return approvalApi.getLastApprovalHistoryRecord(uuid);
    }

    @Test
    public void requestApprovalPutsTheTreeIntoVoting() {
        GovernanceRecord root = governedTree("Request", voted);
        Uuid child = childOf(root);
        login("alice");
        // Possible before the request but not after it, as checked below.
        assertTrue(approvalApi.canStartApproval(root));
        manageApprovalApi.startApproval(root);

        GovernanceRecord stored = record(root.getArtifactUuid());
        assertTrue(stored.getInTransition());
        assertEquals(LifecycleStatus.VOTING, stored.getLifecycleStatus());
        // requestedBy is the user logged in when the request was made.
        assertEquals("alice", stored.getRequestedBy());
        assertTrue(record(child).getInTransition());
        // The whole tree shares one promotion uuid, so a later call on either record reaches the
        // same promotion.
        assertEquals(stored.getPromotionUuid(), record(child).getPromotionUuid());
        ApprovalData approval = approvalOf(root.getArtifactUuid());
        // The "user:" prefix is stripped so the check reads only the voter's name.
        assertEquals("[bob]", approval.getVoters().toString().replace("user:", ""));
        assertNull("only the root is voted on", approvalOf(child));
        assertFalse(approvalApi.canStartApproval(stored));
        // The request leaves an APPROVAL_REQUEST_CREATED user event on the root artifact.
        assertTrue(userEvents(root.getArtifactUuid()).contains("APPROVAL_REQUEST_CREATED"));
    }

    @Test
    public void startApprovalRefusesUsersWithoutWriteAccessAndUngovernedArtifacts() {
        GovernanceRecord root = governedTree("Refused", voted);
        // dave did not create the tree, and both the check and the request refuse him.
        login("dave");
        assertFalse(approvalApi.canStartApproval(root));
        assertThrows(LifecycleIllegalAccessException.class, () -> manageApprovalApi.startApproval(root));
        logout();
        // The refused request is audited once with result ERROR, keyed by the root uuid.
        assertEquals(1, audits(root.getArtifactUuid().toString(), EventResult.ERROR).size());
        // The refusal leaves the tree untouched.
        assertFalse(record(root.getArtifactUuid()).getInTransition());

        login("alice");
        // Once ungoverned, the artifact can no longer start an approval.
        manageGovernanceApi.ungovernArtifactWithSubtree(root.getArtifactUuid());
        assertFalse(approvalApi.canStartApproval(record(root.getArtifactUuid())));
    }

    @Test
    public void promotionWithNothingToWaitForIsApprovedAtOnce() {
        GovernanceRecord root = governedTree("At once", unvoted);
        Uuid child = childOf(root);
        login("alice");
        // unvoted has nothing to wait for, so the request completes inside this call.
        manageApprovalApi.startApproval(root);

        GovernanceRecord stored = record(root.getArtifactUuid());
        assertFalse(stored.getInTransition());
        assertEquals(LifecycleStatus.APPROVED, stored.getLifecycleStatus());
        assertEquals(DEVELOPMENT, stored.getLastApprovedState());
        // The approval records the revision the artifact had when it was approved.
        assertEquals(repositoryService.getArtifact(root.getArtifactUuid()).get_revision(), stored.getLastApprovedRevision());
        ApprovalHistoryRecord rootHistory = lastHistory(root.getArtifactUuid());
        ApprovalHistoryRecord childHistory = lastHistory(child);
        assertEquals(ApprovalStatus.APPROVED, rootHistory.getStatus());
        assertEquals(DEVELOPMENT, rootHistory.getApprovedState());
        // Both history records share one finish time because the whole tree is approved in one
        // step.
        assertEquals(rootHistory.getApprovalFinished(), childHistory.getApprovalFinished());
        assertEquals(DEVELOPMENT, record(child).getLastApprovedState());
        assertTrue(userEvents(root.getArtifactUuid()).contains("APPROVAL_REQUEST_APPROVED"));
    }

    @Test
    public void approveWaitsWhileVotesAreMissingAndNeedsARunningPromotion() {
        GovernanceRecord root = governedTree("Waiting", voted);
        Uuid child = childOf(root);
        login("alice");
        manageApprovalApi.startApproval(root);

        // Approving through the child returns false while bob's vote is missing. The tree stays in
        // transition and no history record is written.
        assertFalse(manageApprovalApi.approve(record(child)));
        assertTrue(record(root.getArtifactUuid()).getInTransition());
        assertNull(lastHistory(root.getArtifactUuid()));

        manageApprovalApi.cancelApproval(root);
        // Once the promotion is cancelled, approve throws instead of returning false.
        LifecycleException e = assertThrows(LifecycleException.class, () -> manageApprovalApi.approve(root));
        assertTrue(e.getMessage(), e.getMessage().contains("not waiting for approval"));
    }

    @Test
    public void cancelApprovalEndsThePromotionOfTheWholeTree() {
        GovernanceRecord root = governedTree("Cancel", voted);
        Uuid child = childOf(root);
        login("alice");
        manageApprovalApi.startApproval(root);
        assertTrue(approvalApi.canCancelApprovalRequest(record(root.getArtifactUuid())));

        // Cancelling through the child ends the promotion of the whole tree, root included.
        manageApprovalApi.cancelApproval(record(child));

        GovernanceRecord stored = record(root.getArtifactUuid());
        assertFalse(stored.getInTransition());
        assertFalse(record(child).getInTransition());
        assertEquals(LifecycleStatus.INPROGRESS, stored.getLifecycleStatus());
        ApprovalHistoryRecord history = lastHistory(root.getArtifactUuid());
        assertEquals(ApprovalStatus.CANCELLED, history.getStatus());
        // The history records who cancelled.
        assertEquals("alice", history.getCancelledBy());
        assertEquals(ApprovalStatus.CANCELLED, lastHistory(child).getStatus());
        assertFalse(approvalApi.canCancelApprovalRequest(stored));
        assertTrue(userEvents(root.getArtifactUuid()).contains("APPROVAL_REQUEST_CANCELLED"));

        // A second cancel with no running promotion adds no history record, so the count stays 1.
        manageApprovalApi.cancelApproval(stored);
        assertEquals(1, approvalApi.getAllApprovalHistoryRecords(root.getArtifactUuid()).size());
    }

    @Test
    public void cancelApprovalNeedsWriteAccess() {
        // promotedService logs alice in and out again, leaving a promotion waiting for bob.
        Uuid uuid = promotedService("alice", "Not cancelled", voted);
        login("dave");
        assertFalse(approvalApi.canCancelApprovalRequest(record(uuid)));
        assertThrows(LifecycleIllegalAccessException.class, () -> manageApprovalApi.cancelApproval(record(uuid)));
        // The refused cancel leaves the promotion running.
        assertTrue(record(uuid).getInTransition());

        // dave writes his web service below alice's tree, not its root
        ArtifactBase ws = newArtifact("webServiceArtifact", "Dave's WS", null);
        logout();
        login("alice");
        ArtifactBase bs = newArtifact("businessServiceArtifact", "Not cancelled below", "services", ws.get_uuid());
        // alice governs the tree rooted at her business service, with dave's web service below it,
        // and requests approval.
        manageApprovalApi.startApproval(manageGovernanceApi.governArtifact(bs.get_uuid(), voted.getId()));
        logout();
        login("dave");
        // Owning the child is not enough: the cancel is still refused, and the tree stays in
        // transition.
        assertThrows(LifecycleIllegalAccessException.class, () -> manageApprovalApi.cancelApproval(record(ws.get_uuid())));
        assertTrue(record(bs.get_uuid()).getInTransition());
    }

    @Test
    public void approvalFailedWithoutANoVoteFailsEveryRecordOnce() {
        GovernanceRecord root = governedTree("Failed", voted);
        Uuid child = childOf(root);
        login("alice");
        manageApprovalApi.startApproval(root);

        // Failing through the child fails every record of the tree. The root's history reads
        // REJECTED, the child's history carries FAILED, and no stage becomes approved.
        manageApprovalApi.approvalFailed(record(child));

        GovernanceRecord stored = record(root.getArtifactUuid());
        assertFalse(stored.getInTransition());
        assertEquals(LifecycleStatus.FAILED, stored.getLifecycleStatus());
        assertEquals(LifecycleStatus.FAILED, record(child).getLifecycleStatus());
        assertEquals(ApprovalStatus.REJECTED, lastHistory(root.getArtifactUuid()).getStatus());
        assertEquals(LifecycleStatus.FAILED, lastHistory(child).getLifecycleStatus());
        assertNull(stored.getLastApprovedState());

        // A second failure with no running promotion writes no further history, so the count stays
        // 1.
        manageApprovalApi.approvalFailed(stored);
        assertEquals(1, approvalApi.getAllApprovalHistoryRecords(root.getArtifactUuid()).size());
    }

    @Test
    public void rollbackReturnsToThePreviousApproval() {
        GovernanceRecord root = governedTree("Rollback", unvoted);
        login("alice");
        // Each request under unvoted is approved at once. Development is approved, the tree moves
        // to Testing, and Testing is approved in turn.
        manageApprovalApi.startApproval(root);
        approvalApi.nextStage(record(root.getArtifactUuid()), TESTING);
        manageApprovalApi.startApproval(record(root.getArtifactUuid()));
        GovernanceRecord approved = record(root.getArtifactUuid());
        assertEquals(TESTING, approved.getLastApprovedState());
        assertTrue(approvalApi.canStartRollback(approved));
        // The stage offered for rollback is the last approved one, Testing.
        assertEquals(TESTING, approvalApi.getRollbackStage(approved));

        manageApprovalApi.startRollback(approved);

        GovernanceRecord stored = record(root.getArtifactUuid());
        assertFalse(stored.getInTransition());
        assertFalse(stored.isStartRollback());
        // Rollback leaves the record in Testing but makes Development the last approved stage
        // again, records ROLLEDBACK and clears the rollback flag.
        assertEquals(TESTING, stored.getState());
        assertEquals(DEVELOPMENT, stored.getLastApprovedState());
        assertEquals(ApprovalStatus.ROLLEDBACK, lastHistory(root.getArtifactUuid()).getStatus());
        // Development is now the last approval, so there is nothing further to roll back.
        assertFalse(approvalApi.canStartRollback(stored));
    }

    @Test
    public void rollbackNeedsTheLastApprovedStage() {
        GovernanceRecord root = governedTree("No rollback", unvoted);
        login("alice");
        // No approval yet, so there is no rollback stage.
        assertNull(approvalApi.getRollbackStage(root));
        manageApprovalApi.startApproval(root);
        approvalApi.nextStage(record(root.getArtifactUuid()), TESTING);
        GovernanceRecord moved = record(root.getArtifactUuid());
        // After moving to Testing the current stage is no longer the last approved one
        // (Development), so rollback is refused.
        assertFalse(approvalApi.canStartRollback(moved));

        LifecycleException e = assertThrows(LifecycleException.class, () -> manageApprovalApi.startRollback(moved));
        assertTrue(e.getMessage(), e.getMessage().contains("last approved stage"));
        // The failure is audited once, with the exception's message in the audit record's message
        // column.
        assertEquals(Arrays.asList(e.getMessage()), audits("message", moved.getArtifactUuid().toString(), EventResult.ERROR));
        // The refused rollback keeps the last approved stage.
        assertNotNull(record(root.getArtifactUuid()).getLastApprovedState());
    }
}
