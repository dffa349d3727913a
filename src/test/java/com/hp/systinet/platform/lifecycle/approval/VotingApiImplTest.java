/*
 * Tests voting on approval requests. Each test promotes a service through a published process with
 * chosen voters, casts votes as different logged-in users, and then checks several results: the
 * governance record's transition flag and lifecycle status, the last approval history record,
 * audit entries and user events. The store keeps requests left by other tests, so the helpers
 * filter every pending list down to the test's own artifact. Calls that need a user are wrapped in
 * login and logout.
 */
package com.hp.systinet.platform.lifecycle.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.audit.EventResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord.ApprovalStatus;
import com.hp.systinet.platform.lifecycle.promotion.PromotionTestSupport;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.systinet.uddi.account.config.AccountConfiguration;

import java.lang.reflect.Field;
import java.nio.charset.Charset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StreamUtils;

/**
 * Job 22: voting on an approval request, and the lists of pending requests.
 */
public class VotingApiImplTest extends PromotionTestSupport {

    /**
     * First page of ten rows; pendingFor only finds the test's request if it falls within this
     * page.
     */
    private static final Pagination PAGE = new Pagination(0, 10);

    /** The pending requests of the user about the artifact (other tests leave theirs). */
    private List<ApprovalData> pendingFor(String user, Uuid uuid) {
        login(user);
        // Logging out in finally keeps a failing query from leaving the user logged in for the
        // calls that follow.
        try {
            return about(uuid, votingApi.findPendingRequestsForUser(PAGE, null, null).getRecords());
        } finally {
            logout();
        }
    }

    /**
     * Keeps, in their original order, the approvals whose governance record points at the given
     * artifact; an empty input gives an empty list.
     */
    private static List<ApprovalData> about(Uuid uuid, List<ApprovalData> approvals) {
        List<ApprovalData> result = new ArrayList<ApprovalData>();
        for (ApprovalData approval : approvals) {
            if (approval.getGovernanceRecord().getArtifactUuid().equals(uuid)) {
                result.add(approval);
            }
        }
        return result;
    }

    private static List<Map<String, Object>> rowsAbout(Uuid uuid, List<Map<String, Object>> rows) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : rows) {
            // Calling equals on the uuid rather than the row value means a row without a
            // governanceRecordUuid entry is dropped instead of throwing.
            if (uuid.equals(row.get("governanceRecordUuid"))) {
                result.add(row);
            }
        }
        return result;
    }

    private String approvalId(Uuid uuid) {
        // The approval's base uuid as a string is the key the audit entries are filed under.
        return approvalOf(uuid).getBaseUuid().toString();
    }

    @Test
    public void aRoleVoterWithCapitalsInHisLoginSeesTheRequestWhenLoginsIgnoreCase() throws Exception {
        String accounts = StreamUtils.copyToString(new ClassPathResource("security/accounts.txt").getInputStream(),
                Charset.forName("UTF-8"));
        // Appends a user with a capitalised login and a Provider role grant in the default domain
        // to the classpath accounts, then reloads them so the account service knows that user.
        accountService.setAccounts(new ByteArrayResource((accounts
                + "\nuser|Erin|Erin Egan|erin@example.com\nrole|Provider|defaultDomain|Erin\n").getBytes("UTF-8")));
        accountService.load();
        Uuid uuid = promotedService("alice", "Role voted", publishProcess("Providers vote", voter("role", "Provider", 1)));
        // The switch is a static field set by reflection (null target), so it affects every caller
        // until it is put back.
        Field caseInsensitive = AccountConfiguration.class.getDeclaredField("caseInsensitive");
        caseInsensitive.setAccessible(true);
        caseInsensitive.set(null, Boolean.TRUE);
        try {
            assertEquals(1, pendingFor("Erin", uuid).size());
        } finally {
            // Restored in finally so case-insensitive logins do not leak into other tests sharing
            // the static field.
            caseInsensitive.set(null, null);
        }
    }

    @Test
    public void theLastNeededVoteCompletesThePromotion() {
        // One user voter whose single approving vote is all the request needs.
        Uuid uuid = promotedService("alice", "Voted", publishProcess("Bob votes", voter("user", "bob", 1)));
        String approval = approvalId(uuid);

        vote("bob", uuid, true, "fine");

        GovernanceRecord record = record(uuid);
        assertFalse(record.getInTransition());
        assertEquals(LifecycleStatus.APPROVED, record.getLifecycleStatus());
        assertEquals(ApprovalStatus.APPROVED, approvalApi.getLastApprovalHistoryRecord(uuid).getStatus());
        // Exactly one INFO audit is expected under the approval's id.
        assertEquals(Arrays.asList("REQUEST_APPROVED"), audits(approval, EventResult.INFO));
        assertTrue(userEvents(uuid).containsAll(Arrays.asList("APPROVAL_REQUEST_PROCESSED", "APPROVAL_REQUEST_APPROVED")));
    }

    @Test
    public void aNoVoteRejectsThePromotionAndEndsTheVoting() {
        // Two voters each needing one vote; one vote against is enough to reject, so the second
        // voter never counts.
        GovernanceProcess process = publishProcess("Rejected", voter("user", "bob", 1), voter("user", "carol", 1));
        Uuid uuid = promotedService("alice", "Rejected", process);
        // Taken before the vote, so the later vote is made against the already-rejected request.
        ApprovalData approval = approvalOf(uuid);

        vote("bob", uuid, false, "not ready");

        GovernanceRecord record = record(uuid);
        assertFalse(record.getInTransition());
        assertEquals(LifecycleStatus.REJECTED, record.getLifecycleStatus());
        assertEquals(ApprovalStatus.REJECTED, approvalApi.getLastApprovalHistoryRecord(uuid).getStatus());
        assertTrue(userEvents(uuid).contains("APPROVAL_REQUEST_DENIED"));
        login("carol");
        LifecycleException e = assertThrows(LifecycleException.class,
                () -> votingApi.vote(approval, response("carol", true, null)));
        assertTrue(e.getMessage(), e.getMessage().contains("already failed"));
        // The refused late vote leaves an ERROR audit under the approval's id.
        assertEquals(Arrays.asList("REQUEST_APPROVED"), audits(approval.getBaseUuid().toString(), EventResult.ERROR));
    }

    @Test
    public void onlyVotersMayVote() {
        Uuid uuid = promotedService("alice", "Not carol's", publishProcess("Only bob", voter("user", "bob", 1)));
        ApprovalData approval = approvalOf(uuid);
        login("carol");
        LifecycleException e = assertThrows(LifecycleException.class,
                () -> votingApi.vote(approval, response("carol", true, null)));
        assertTrue(e.getMessage(), e.getMessage().contains("may not vote"));
        logout();
        assertEquals(Arrays.asList("REQUEST_APPROVED"), audits(approval.getBaseUuid().toString(), EventResult.ERROR));
        // A refused vote leaves the promotion still in transition.
        assertTrue(record(uuid).getInTransition());
    }

    @Test
    public void aGroupVoterNeedsItsRequiredVotesFromDifferentMembers() {
        // A group voter needing two votes from its members.
        Uuid uuid = promotedService("alice", "Group",
                publishProcess("Developers vote", voter("group", "developers", 2)));

        vote("alice", uuid, true, "one");
        // A repeat vote by the same member must not count a second time.
        vote("alice", uuid, true, "the same member again");
        login("bob");
        // Logged in as one user but naming another member in the response; the count below shows
        // this vote does not add either.
        votingApi.vote(approvalOf(uuid), response("alice", true, "in another user's name"));
        logout();
        List<ApprovalData> approval = votingApi.getApprovalData(uuid, record(uuid).getPromotionUuid());
        assertEquals(Integer.valueOf(2), votingApi.getRequiredVotes(approval));
        // Two required but only one counted: the repeat and the vote in another's name were both
        // ignored.
        assertEquals(Integer.valueOf(1), votingApi.getVoteCount(approval));
        assertTrue(record(uuid).getInTransition());

        // A second, distinct member brings the count to two and completes the promotion.
        vote("bob", uuid, true, "two");
        assertFalse(record(uuid).getInTransition());
        assertEquals(LifecycleStatus.APPROVED, record(uuid).getLifecycleStatus());
    }

    @Test
    public void aRoleVoterIsAnyHolderOfTheRoleInTheArtifactsDomain() {
        Uuid uuid = promotedService("alice", "Role", publishProcess("Providers vote", voter("role", "Provider", 1)));
        // The test expects this user to see nothing for a role-voted request, while the role
        // holder below sees one.
        assertTrue(pendingFor("dave", uuid).isEmpty());
        assertEquals(1, pendingFor("bob", uuid).size());

        login("dave");
        // Not being a holder, this user's vote is refused as well as hidden.
        assertThrows(LifecycleException.class, () -> votingApi.vote(approvalOf(uuid), response("dave", true, null)));
        logout();
        vote("bob", uuid, true, "provider");

        assertFalse(record(uuid).getInTransition());
        Uuid promotion = approvalApi.getLastApprovalHistoryRecord(uuid).getPromotionUuid();
        // The stored response is found through the promotion uuid of the last history record,
        // since the record has left transition.
        ApprovalResponse given = votingApi.getApprovalData(uuid, promotion).get(0).getResponses().iterator().next();
        assertEquals(Collections.singleton("Provider"), given.getRoleNames());
        assertTrue("groups that are no voters are dropped", given.getGroupNames().isEmpty());
    }

    @Test
    public void pendingRequestsAreListedForVotersAndRequesters() {
        Uuid uuid = promotedService("alice", "Listed", publishProcess("Listed", voter("user", "bob", 1)));
        ApprovalData approval = approvalOf(uuid);

        // The voter's pending list holds the same approval the artifact points at; a non-voter's
        // list holds none.
        assertEquals(approval.getBaseUuid(), pendingFor("bob", uuid).get(0).getBaseUuid());
        assertTrue(pendingFor("carol", uuid).isEmpty());
        assertEquals(1, about(uuid, votingApi.findAllPendingRequests()).size());
        login("alice");
        // The requester's own requests come back as rows of named columns rather than approval
        // objects.
        List<Map<String, Object>> mine = rowsAbout(uuid,
                votingApi.findMyPendingPromotionRequestsMap(PAGE, null, null).getRecords());
        assertEquals("Listed", mine.get(0).get("name"));
        assertEquals(record(uuid).getPromotionStarted(),
                votingApi.findRunningPromotionRequests("alice", new Date(), 1).get(0).getPromotionStarted());
        logout();

        vote("bob", uuid, true, "done");

        // Once approved, the request drops out of both pending lists and shows up among approved
        // requests.
        assertTrue(pendingFor("bob", uuid).isEmpty());
        assertTrue(about(uuid, votingApi.findAllPendingRequests()).isEmpty());
        login("bob");
        assertEquals(1, about(uuid, votingApi.findApprovedRequests()).size());
        List<Map<String, Object>> all = rowsAbout(uuid,
                votingApi.findAllPromotionRequests(new Pagination(0, 100), null, null).getRecords());
        // The all-requests listing keeps finished requests and reports their status as APPROVED.
        assertEquals(ApprovalStatus.APPROVED, all.get(0).get("status"));
    }
}
