/*
 * Tests the promotion info API, which explains why a governed service's promotion failed or who
 * cancelled it. Scenarios are set up with the promotion test support helpers: a published process
 * with or without a voter, a promoted service, votes, a cancellation, or validations made to fail
 * by writing their runtime data directly. getFailedPromotionReasons returns typed problems, either
 * a rejecting vote or failed validations named by policy. getCancelledPromotionReason, asked with
 * or without a promotion UUID, names who cancelled. A successful promotion yields an empty list
 * and a null reason.
 */
package com.hp.systinet.platform.lifecycle.info.promotion.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionInfoApi;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionProblem;
import com.hp.systinet.platform.lifecycle.promotion.PromotionTestSupport;
import com.hp.systinet.platform.lifecycle.validation.ValidationDefinitionData;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.systinet.policy.client.model.ResultCode;

/**
 * Job 25: why a promotion failed or who cancelled it.
 */
public class PromotionInfoApiImplTest extends PromotionTestSupport {

    @Autowired
    private PromotionInfoApi promotionInfoApi;

    private Uuid lastPromotion(Uuid uuid) {
        // Reads the UUID of the artifact's latest promotion from its last approval history record,
        // so a specific promotion can be asked about.
        return approvalApi.getLastApprovalHistoryRecord(uuid).getPromotionUuid();
    }

    @Test
    public void aNoVoteIsTheReasonOfTheFailure() {
        // bob is the process's only voter, and his no vote with its response decides the
        // promotion.
        Uuid uuid = promotedService("alice", "Rejected", publishProcess("Rejected", voter("user", "bob", 1)));
        vote("bob", uuid, false, "documentation missing");
        login("alice");

        List<PromotionProblem> problems = promotionInfoApi.getFailedPromotionReasons(uuid);

        assertEquals(1, problems.size());
        ApprovalRejectedPromotionProblem problem = (ApprovalRejectedPromotionProblem) problems.get(0);
        assertEquals("bob", problem.getUser());
        assertEquals("documentation missing", problem.getResponse());
        assertEquals(uuid, problem.getArtifact().get_uuid());
        // A promotion rejected by vote has no cancellation reason.
        assertNull(promotionInfoApi.getCancelledPromotionReason(uuid, lastPromotion(uuid)));
    }

    @Test
    public void failedRequiredValidationsAreTheReasonsWhenNobodySaidNo() {
        login("alice");
        Uuid security = newArtifact("documentation", "Security", null).get_uuid();
        Uuid naming = newArtifact("documentation", "naming", null).get_uuid();
        logout();
        GovernanceProcess process = newProcess("Validated", voter("user", "bob", 1));
        // This makes three validations: required ones on the Security and naming policies, and a
        // third on Security whose null entry makes it not required. Only failed required
        // validations count, so two reasons are expected.
        for (Uuid policy : new Uuid[] {security, naming, null}) {
            ValidationDefinitionData validation = new ValidationDefinitionData();
            validation.setTechnicalPolicyUuid(policy == null ? security : policy);
            validation.setRequired(policy != null);
            validation.getArtifactTypes().add(SERVICE);
            process.getStates().get(0).getStateData().add(validation);
        }
        publish(process);
        login("alice");
        GovernanceRecord record = governedService("Validated", process);
        // Every validation is reported compliant first so the approval can start. The
        // administrator then reports them non-compliant and fails the approval.
        report(record.getArtifactUuid(), ResultCode.COMPLIANT);
        manageApprovalApi.startApproval(record);
        logout();

        // As the policy manager: the validations of the promotion fail, and so does the promotion.
        loginAsAdmin();
        report(record.getArtifactUuid(), ResultCode.NOT_COMPLIANT);
        manageApprovalApi.approvalFailed(record);
        logout();
        login("alice");

        List<String> policies = new ArrayList<String>();
        for (PromotionProblem problem : promotionInfoApi.getFailedPromotionReasons(record.getArtifactUuid())) {
            policies.add(((ValidationPromotionProblem) problem).getPolicyName());
        }
        // The names are compared in the order the API returns them, without sorting.
        assertEquals("[naming, Security]", policies.toString());
        assertEquals(LifecycleStatus.FAILED, record(record.getArtifactUuid()).getLifecycleStatus());
        assertTrue(userEvents(record.getArtifactUuid()).contains("APPROVAL_REQUEST_VALIDATION_FAILED"));
    }

    /** Stores the result of every validation of the artifact's stage or running promotion. */
    private void report(Uuid uuid, ResultCode result) {
        // Only validation runtime data is touched. The status is stored as the result code's
        // ordinal. A validation passes when compliant or not required, so an optional one never
        // blocks: NOT_COMPLIANT on a non-required validation still sets both flags true.
        for (RuntimeData data : governanceApi.getRuntimeData(uuid)) {
            if (!(data instanceof ValidationRuntimeData)) {
                continue;
            }
            ValidationRuntimeData validation = (ValidationRuntimeData) data;
            boolean passed = result == ResultCode.COMPLIANT || !validation.getRequired();
            validation.setLastValidationStatus(result.ordinal());
            validation.setCanStartPromotion(passed);
            validation.setCanPromote(passed);
            // Each changed validation is saved on its own.
            governanceApi.saveOrUpdateGovernanceData(validation);
        }
    }

    @Test
    public void aCancelledPromotionNamesWhoCancelledIt() {
        Uuid uuid = promotedService("alice", "Cancelled", publishProcess("Cancelled", voter("user", "bob", 1)));
        login("alice");
        // The owner cancels her own running promotion, so she is the one named.
        manageApprovalApi.cancelApproval(record(uuid));

        ApprovalCancelledPromotionProblem problem =
                (ApprovalCancelledPromotionProblem) promotionInfoApi.getCancelledPromotionReason(uuid);

        assertEquals("alice", problem.getUser());
        assertEquals(uuid, problem.getArtifact().get_uuid());
        // Asking about the last promotion by its UUID gives the same canceller.
        assertEquals("alice", ((ApprovalCancelledPromotionProblem) promotionInfoApi
                .getCancelledPromotionReason(uuid, lastPromotion(uuid))).getUser());
    }

    @Test
    public void anApprovedPromotionHasNoProblems() {
        // With no voter the promotion completes, so there are no failure reasons and no
        // cancellation.
        Uuid uuid = promotedService("alice", "Approved", publishProcess("Approved"));
        login("alice");
        assertTrue(promotionInfoApi.getFailedPromotionReasons(uuid).isEmpty());
        assertNull(promotionInfoApi.getCancelledPromotionReason(uuid));
    }
}
