/*
 * Tests the request-approval action. childProcess() adds the action to the first stage of the
 * child type's process, to run after a successful promotion, with a parent type and a parent
 * stage. parentProcess() gives the parent's first stage a required vote from bob. A parent that
 * was asked for approval therefore stays in transition, and getInTransition() on its record shows
 * whether it was asked. requestApproval() starts the child's approval as alice, which starts the
 * chain.
 */
package com.hp.systinet.platform.lifecycle.automaticactionkinds.requestapproval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalApi;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordUser;
import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionRuntimeData.ExecutionStatus;
import com.hp.systinet.platform.lifecycle.automaticaction.service.AutomaticActionTestSupport;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskStateData;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job 30: a successful promotion requests approval of the promoted artifact's parents.
 */
public class AutomaticActionRequestApprovalTest extends AutomaticActionTestSupport {

    private static final String WEB = "webServiceArtifact";
    private static final String DOC = "documentation";

    @Autowired
    private ManageApprovalApi manageApprovalApi;
    @Autowired
    private ApprovalApi approvalApi;


    /** A published process for the child type whose first stage asks the parents for approval. */
    private GovernanceProcess childProcess(String type, String parentStage) {
        GovernanceProcess p = processFor(type, "Child " + type, "Development", "Testing");
        // The action reacts to POST_PROMOTION_SUCCEEDED, so it runs only after the child's own
        // promotion succeeds. The parent type is always the test type.
        addAction(p, 0, REQUEST_APPROVAL, config(AutomaticActionEvent.POST_PROMOTION_SUCCEEDED,
                "parentType", TYPE, "parentStage", parentStage));
        return publish(p);
    }

    /** A published process for the parent type whose stages wait for bob's vote. */
    private GovernanceProcess parentProcess(String type) {
        GovernanceProcess p = processFor(type, "Parent " + type, "Development", "Testing");
        ApprovalStateDataRecordUser voter = new ApprovalStateDataRecordUser();
        voter.setName("bob");
        voter.setRequiredVotes(1);
        // Only the first stage has a voter, so a parent still in Development waits for bob, while
        // nextStage from it can be used to move a parent on.
        p.getStates().get(0).setVoters(Collections.<ApprovalStateDataRecord>singleton(voter));
        return publish(p);
    }

    private void requestApproval(ArtifactBase a) {
        login("alice");
        try {
            // The record is read through the administrator's record(), not through the governance
            // API.
            manageApprovalApi.startApproval(record(a));
        } finally {
            logout();
        }
    }

    @Test
    public void promotedChildRequestsApprovalOfItsParent() {
        GovernanceProcess child = childProcess(WEB, "Development");
        GovernanceProcess parent = parentProcess(TYPE);
        ArtifactBase w = artifact("alice", WEB, "W1");
        ArtifactBase b = artifact("alice", TYPE, "B1", "services", w);
        govern("alice", w, child);
        govern("alice", b, parent);
        requestApproval(w);
        // The child's stage has no voters, so its promotion completes at once and the child is no
        // longer in transition.
        assertFalse(record(w).getInTransition());
        // The parent, governed in Development, now waits for bob's vote, which shows the action
        // started its approval.
        assertTrue(record(b).getInTransition());
        assertEquals(Arrays.asList(ExecutionStatus.SUCCESSFUL), statuses(w, REQUEST_APPROVAL));
    }

    @Test
    public void onlyDirectParentsOfTheTypeInTheStageAreAsked() {
        // The parent stage is given in this prefixed form, unlike the plain stage name used in the
        // other tests.
        GovernanceProcess child = childProcess(DOC, STAGES + ":development");
        GovernanceProcess business = parentProcess(TYPE);
        GovernanceProcess web = parentProcess(WEB);
        ArtifactBase doc = artifact("alice", DOC, "D1");
        ArtifactBase inStage = artifact("alice", TYPE, "InStage", "documentation", doc);
        ArtifactBase otherStage = artifact("alice", TYPE, "OtherStage", "documentation", doc);
        ArtifactBase otherType = artifact("alice", WEB, "OtherType", "documentation", doc);
        // GrandParent reaches doc only through otherType, so it is not a direct parent.
        ArtifactBase grandParent = artifact("alice", TYPE, "GrandParent", "services", otherType);
        govern("alice", doc, child);
        govern("alice", inStage, business);
        govern("alice", otherType, web);
        govern("alice", grandParent, business);
        // otherStage is governed last and then moved to Testing, so it is the only parent of the
        // right type outside the configured stage.
        GovernanceRecord moved = govern("alice", otherStage, business);
        login("alice");
        approvalApi.nextStage(moved, stage("Testing"));
        logout();
        requestApproval(doc);
        // Of the four candidates only inStage is a direct parent of the parent type in the
        // configured stage, and only it is expected in transition.
        assertTrue(record(inStage).getInTransition());
        assertFalse(record(otherStage).getInTransition());
        assertFalse(record(otherType).getInTransition());
        assertFalse(record(grandParent).getInTransition());
    }

    @Test
    public void aParentThatCannotStartApprovalFailsTheAction() {
        GovernanceProcess child = childProcess(WEB, "Development");
        GovernanceProcess p = processFor(TYPE, "Tasks", "Development", "Testing");
        ManualTaskStateData task = new ManualTaskStateData();
        task.setName("Review");
        task.setArtifactTypes(Collections.singleton(new ArtifactType(TYPE, null)));
        // A manual task on the parent's first stage is expected to keep its approval from
        // starting.
        p.getStates().get(0).getStateData().add(task);
        publish(p);
        ArtifactBase w = artifact("alice", WEB, "W1");
        ArtifactBase b = artifact("alice", TYPE, "B1", "services", w);
        govern("alice", w, child);
        govern("alice", b, p);
        requestApproval(w);
        assertFalse(record(b).getInTransition());
        // The parent's failure marks the child's action run FAILED, while the child's own
        // promotion still went ahead.
        assertEquals(Arrays.asList(ExecutionStatus.FAILED), statuses(w, REQUEST_APPROVAL));
        List<String> audits = actionAudits(child);
        // actionAudits() orders by event id, so the last entry is the audit of this failed run.
        // Its message names the action and the event.
        assertTrue(audits.get(audits.size() - 1), audits.get(audits.size() - 1)
                .startsWith("ERROR Automatic action Request approval of the parent artifact failed on event POST_PROMOTION_SUCCEEDED"));
    }
}
