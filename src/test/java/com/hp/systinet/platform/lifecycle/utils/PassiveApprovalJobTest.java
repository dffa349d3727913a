/*
 * Tests the job that casts automatic votes for passive voters whose timeout is over. Each test
 * publishes a process whose promotion needs the given voters and promotes a service as alice,
 * using helpers from PromotionTestSupport. It then runs the job as the administrator and checks
 * the lifecycle record and the recorded responses. responders() recognises automatic votes by
 * their response description. The injected job is used directly, except in the last test, which
 * builds its own instance and copies the injected tool into it.
 */
package com.hp.systinet.platform.lifecycle.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalResponse;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.platform.lifecycle.promotion.PromotionTestSupport;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.systinet.platform.tool.job.Job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job 23: the job that casts the votes of passive voters whose time is over.
 */
public class PassiveApprovalJobTest extends PromotionTestSupport {

    @Autowired
    private PassiveApprovalJob job;

    /** A voter that approves passively after the given days (0: at once). */
    private static ApprovalStateDataRecord passive(String kind, String name, int votes, int days) {
        // The voter count comes from the inherited voter helper; only the passive timeout, in
        // days, is added here.
        ApprovalStateDataRecord voter = voter(kind, name, votes);
        voter.setPassiveTimeout(days);
        return voter;
    }

    /**
     * Runs the job as the job runner does, as the administrator (the tool reads the domain of a
     * role voter's artifact as the caller), once voters of promotions started just now expired.
     */
    private Job.Result runJob(PassiveApprovalJob job) throws Exception {
        Thread.sleep(5);
        loginAsAdmin();
        try {
            return job.process(null, null);
        } finally {
            // Logging out in finally keeps the administrator login from leaking into later steps
            // when the job throws.
            logout();
        }
    }

    /** The names of those who voted, sorted, "*" marking automatic votes. */
    private List<String> responders(Uuid uuid) {
        // Reads the approvals of the artifact's last promotion; only the first approval's
        // responses are listed.
        List<ApprovalData> approvals = votingApi.getApprovalData(uuid,
                approvalApi.getLastApprovalHistoryRecord(uuid).getPromotionUuid());
        List<String> names = new ArrayList<String>();
        for (ApprovalResponse response : approvals.get(0).getResponses()) {
            // Calling equals on the literal means a response with no description counts as a
            // manual vote instead of throwing.
            boolean automatic = "Automatic passive vote.".equals(response.getResponseDescription());
            names.add(response.getUserName() + (automatic ? "*" : ""));
        }
        // Sorting makes the string independent of storage order, e.g. "[bob, systinet:admin*,
        // systinet:admin*]".
        Collections.sort(names);
        return names;
    }

    @Test
    public void expiredPassiveVotersApproveThePromotion() throws Exception {
        // A timeout of 0 days makes bob's time over as soon as the job runs.
        Uuid uuid = promotedService("alice", "Passive", publishProcess("Passive bob", passive("user", "bob", 1, 0)));

        Job.Result result = runJob(job);

        // The run that cast a vote is expected to report code 111, unlike the 3 a stopped job
        // reports.
        assertEquals(111, result.getCode());
        assertFalse(record(uuid).getInTransition());
        assertEquals(LifecycleStatus.APPROVED, record(uuid).getLifecycleStatus());
        assertEquals("[bob*]", responders(uuid).toString());
    }

    @Test
    public void passiveGroupsAndRolesGetTheVotesTheyMiss() throws Exception {
        // The developers group needs 2 votes and the Shared role 1. Bob's manual vote covers one
        // of the group's two, so the job adds one for the group and one for the role. Both
        // automatic votes are recorded under the administrator who ran the job.
        Uuid uuid = promotedService("alice", "Passive principals", publishProcess("Passive principals",
                passive("group", "developers", 2, 0), passive("role", "Shared", 1, 0)));
        vote("bob", uuid, true, "one of two");

        runJob(job);

        assertFalse(record(uuid).getInTransition());
        assertEquals("[bob, systinet:admin*, systinet:admin*]", responders(uuid).toString());
    }

    @Test
    public void votersThatAreNotPassiveOrNotYetExpiredAreLeftAlone() throws Exception {
        // Bob's one-day timeout is not over yet and carol has no passive timeout, so neither
        // promotion may change.
        Uuid later = promotedService("alice", "Later", publishProcess("Later", passive("user", "bob", 1, 1)));
        Uuid active = promotedService("alice", "Active", publishProcess("Active", voter("user", "carol", 1)));

        runJob(job);

        assertTrue(record(later).getInTransition());
        assertTrue(record(active).getInTransition());
        // Only the passive promotion is checked for responses; staying in transition already shows
        // that the active one got no vote.
        assertTrue(approvalOf(later).getResponses().isEmpty());
    }

    @Test
    public void aStoppedJobReportsItsOwnCode() throws Exception {
        // An instance created with new gets no injection, so the tool field is copied by name from
        // the injected job; being stopped is then the only difference.
        PassiveApprovalJob stopped = new PassiveApprovalJob();
        org.springframework.test.util.ReflectionTestUtils.setField(stopped, "passiveApprovalTool",
                org.springframework.test.util.ReflectionTestUtils.getField(job, "passiveApprovalTool"));
        stopped.stop();
        assertEquals(3, runJob(stopped).getCode());
    }
}
