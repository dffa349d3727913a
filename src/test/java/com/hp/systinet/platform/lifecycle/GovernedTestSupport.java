package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalResponse;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordUser;
import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;
import com.hp.systinet.platform.lifecycle.approval.VotingApi;
import com.hp.systinet.platform.lifecycle.callcontext.CallContext;
import com.hp.systinet.platform.lifecycle.governance.ManageGovernanceApi;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.NextStage;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tests that need a published process and artifacts governed by it: carol designs processes for
 * business services (web services join the tree), alice creates and governs the artifacts. No
 * promotion mails are sent (there is no mail server).
 */
public abstract class GovernedTestSupport extends LifecycleTestSupport {

    @Autowired
    protected ManageGovernanceApi manageGovernanceApi;
    @Autowired
    protected ManageApprovalApi manageApprovalApi;
    @Autowired
    protected VotingApi votingApi;
    @Autowired
    protected CallContext callContext;

    private static final String NO_MAIL = "callcontext.lifecycle.notification.disabled";

    @Before
    public void noMail() {
        callContext.put(NO_MAIL, Boolean.TRUE);
    }

    @After
    public void mail() {
        callContext.remove(NO_MAIL);
    }

    /** An unsaved process for business services whose stages (e.g. "development") follow after approval. */
    protected GovernanceProcess newProcess(String name, String... stages) {
        Category[] categories = new Category[stages.length];
        for (int i = 0; i < stages.length; i++) {
            categories[i] = governanceApi.getLifecycleStage(STAGES + ":" + stages[i]);
        }
        GovernanceProcess p = stagedProcess(name, "businessServiceArtifact", NextStage.StageTransition.AFTER_APPROVAL,
                categories);
        p.getApplicableTo().add(new ArtifactType("webServiceArtifact", null));
        return p;
    }

    /** Makes the users the voters of the stage (call while logged in as carol or before publishing). */
    protected void setVoters(GovernanceState state, String... users) {
        Set<ApprovalStateDataRecord> voters = new HashSet<ApprovalStateDataRecord>();
        for (String user : users) {
            ApprovalStateDataRecord voter = new ApprovalStateDataRecordUser();
            voter.setName(user);
            voters.add(voter);
        }
        state.setVoters(voters);
    }

    /** Creates an artifact as the current user; a business service aggregates the given web services. */
    protected Uuid create(String type, String name, Uuid... services) {
        return newArtifact(type, name, "services", services).get_uuid();
    }

    /** alice creates a business service with one web service and governs it by the process; returns the root. */
    protected Uuid governedService(String name, GovernanceProcess process) {
        login("alice");
        try {
            Uuid ws = create("webServiceArtifact", name + " WS");
            Uuid bs = create("businessServiceArtifact", name, ws);
            manageGovernanceApi.governArtifact(bs, process.getId());
            return bs;
        } finally {
            logout();
        }
    }

    /** The user requests approval of the tree; with no voters it is approved at once. */
    protected GovernanceRecord requestApproval(String user, Uuid root) {
        login(user);
        try {
            manageApprovalApi.startApproval(governanceApi.getGovernanceRecord(root));
            return governanceApi.getGovernanceRecord(root);
        } finally {
            logout();
        }
    }

    /** The user votes yes on the pending approval of the tree. */
    protected void voteYes(String user, Uuid root) {
        login(user);
        try {
            GovernanceRecord record = governanceApi.getGovernanceRecord(root);
            ApprovalResponse yes = new ApprovalResponse();
            yes.setUserName(user);
            yes.setResponse(Boolean.TRUE);
            for (ApprovalData approval : votingApi.getApprovalData(root, record.getPromotionUuid())) {
                votingApi.vote(approval, yes);
            }
        } finally {
            logout();
        }
    }
}
