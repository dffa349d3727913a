/*
 * Tests the notification action with mail sent to bob through GreenMail. notification() builds a
 * configuration whose descriptor bytes name the subject and one USER recipient. Entering a stage
 * mails at once. Stage-idle and voting-idle events instead add DelayedNotification rows, which
 * pushNotificationApi.sendDueNotifications() mails once they fall due. queued() counts those rows,
 * and each test compares the count with a baseline taken before it acts, so rows left by other
 * tests do not affect the result. subjects() filters mail by prefix and clears every mailbox.
 */
package com.hp.systinet.platform.lifecycle.automaticactionkinds.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalApi;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordUser;
import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionRuntimeData.ExecutionStatus;
import com.hp.systinet.platform.lifecycle.automaticaction.service.AutomaticActionTestSupport;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.pushnotification.api.PushNotificationApi;
import com.hp.systinet.pushnotification.impl.dao.DelayedNotification;
import com.hp.systinet.repository.sdm.ArtifactBase;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * Job 29: the notification action mails the recipients of its descriptor at once, or, on idle
 * events, when the delayed notification falls due.
 */
public class AutomaticActionNotificationTest extends AutomaticActionTestSupport {

    @Autowired
    private PushNotificationApi pushNotificationApi;
    @Autowired
    private ApprovalApi approvalApi;
    @Autowired
    private ManageApprovalApi manageApprovalApi;
    @Autowired
    private GovernanceApi governanceApi;

    /** A notification to bob on the event, with the subject and further properties. */
    private static AutomaticActionConfiguration notification(AutomaticActionEvent when, String subject, String... properties) {
        // config() stores the extra property pairs, such as delayInMillis. The descriptor set
        // below turns off the definition's own recipients and names bob as the only TO recipient.
        AutomaticActionConfiguration c = config(when, properties);
        c.setBytes(("<notification definition=\"sc-lifecycle.pushnotification.notification.automaticActionNotification\""
                + " useDefinitionRecipients=\"false\"><subject>" + subject + "</subject>"
                + "<recipient name=\"bob\" type=\"USER\" addressType=\"TO\"/></notification>").getBytes(StandardCharsets.UTF_8));
        return c;
    }

    /** The subjects of the mails received since the last call that start with the prefix. */
    private static List<String> subjects(String prefix) throws Exception {
        List<String> result = new ArrayList<String>();
        for (MimeMessage m : mail.getReceivedMessages()) {
            if (m.getSubject().startsWith(prefix)) {
                result.add(m.getSubject());
            }
        }
        // All mailboxes are purged, including mails that did not match the prefix, so the next
        // call starts empty.
        mail.purgeEmailFromAllMailboxes();
        return result;
    }

    private long queued() {
        // Counts every DelayedNotification row, not only this test's. Callers therefore compare
        // the count with a baseline.
        return asAdmin(new TransactionCallback<Long>() {
            public Long doInTransaction(TransactionStatus status) {
                return (Long) sessionFactory.getCurrentSession()
                        .createQuery("select count(*) from " + DelayedNotification.class.getName()).uniqueResult();
            }
        });
    }

    /**
     * dave must cast one vote on the first stage, so starting an approval there waits for votes
     * instead of promoting at once.
     */
    private GovernanceProcess withVoter(GovernanceProcess p) {
        ApprovalStateDataRecordUser voter = new ApprovalStateDataRecordUser();
        voter.setName("dave");
        voter.setRequiredVotes(1);
        p.getStates().get(0).setVoters(Collections.<ApprovalStateDataRecord>singleton(voter));
        return p;
    }

    @Test
    public void enteringTheStageMailsTheRecipients() throws Exception {
        GovernanceProcess p = process("Mail", "Development", "Testing");
        // The non-ASCII letters in the subject check that it is encoded and decoded unchanged.
        addAction(p, 0, NOTIFICATION, notification(AutomaticActionEvent.ENTERING_STAGE, "Entered \u00e9t\u00e9"));
        publish(p);
        ArtifactBase a = artifact("alice", "S1");
        govern("alice", a, p);
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("bob@example.com", received[0].getAllRecipients()[0].toString());
        // The action appends the event and the stage name in parentheses after the configured
        // subject.
        assertEquals("Entered \u00e9t\u00e9 (entering the stage, stage Development)", received[0].getSubject());
        String body = received[0].getContent().toString();
        assertTrue(body, body.startsWith("Dear bob,") && body.contains("on entering the stage S1 is Development: In Progress."));
        assertEquals(Arrays.asList(ExecutionStatus.SUCCESSFUL), statuses(a, NOTIFICATION));
        // Clears the mailbox so this test's mail does not reach later tests.
        subjects("");
    }

    @Test
    public void idleNotificationsWaitUntilDueAndLeavingTheStageCancelsThem() throws Exception {
        GovernanceProcess p = process("Idle", "Development", "Testing");
        addAction(p, 0, NOTIFICATION, notification(AutomaticActionEvent.STAGE_IDLE, "Idle now"));
        // 3600000 ms is one hour, so this notification is not due while the test runs.
        addAction(p, 0, NOTIFICATION, notification(AutomaticActionEvent.STAGE_IDLE, "Idle later", "delayInMillis", "3600000"));
        publish(p);
        long before = queued();
        ArtifactBase stays = artifact("alice", "Stays");
        govern("alice", stays, p);
        // Idle notifications are queued, not mailed, when the artifact enters the stage: nothing
        // arrives yet, and two rows are added.
        assertEquals(Collections.emptyList(), subjects("Idle"));
        assertEquals(before + 2, queued());
        // Only the undelayed notification is due, so exactly one mail goes out and one row, the
        // hour-delayed one, remains.
        assertEquals(1, pushNotificationApi.sendDueNotifications());
        assertEquals(Arrays.asList("Idle now (staying in the stage, stage Development)"), subjects("Idle"));
        assertEquals(before + 1, queued());
        ArtifactBase leaves = artifact("alice", "Leaves");
        GovernanceRecord gr = govern("alice", leaves, p);
        login("alice");
        approvalApi.nextStage(gr, stage("Testing"));
        logout();
        // Governing Leaves queued its own two rows. After it leaves the stage the count is back to
        // before + 1, so both of its rows were removed.
        assertEquals(before + 1, queued());
        // Zero due shows that the undelayed notification of Leaves was cancelled, not just left
        // waiting.
        assertEquals(0, pushNotificationApi.sendDueNotifications());
    }

    @Test
    public void votingIdleNotificationsBelongToThePromotion() throws Exception {
        GovernanceProcess p = process("Voting", "Development", "Testing");
        addAction(p, 0, NOTIFICATION, notification(AutomaticActionEvent.VOTING_IDLE, "Waiting"));
        publish(withVoter(p));
        ArtifactBase voted = artifact("alice", "Voted");
        ArtifactBase cancelled = artifact("alice", "Cancelled");
        final GovernanceRecord votedGr = govern("alice", voted, p);
        GovernanceRecord cancelledGr = govern("alice", cancelled, p);
        long before = queued();
        // no promotion yet: no key, nothing queued
        asAdmin(new TransactionCallback<Object>() {
            public Object doInTransaction(TransactionStatus status) {
                // A freshly read governance record is passed, so the call sees the stored state,
                // in which no approval has started yet.
                registry.getAutomaticActionMetadata(NOTIFICATION).getAutomaticAction().onEvent(AutomaticActionEvent.VOTING_IDLE,
                        notification(AutomaticActionEvent.VOTING_IDLE, "Waiting"), governanceApi.getGovernanceRecord(votedGr.getArtifactUuid()));
                return null;
            }
        });
        assertEquals(before, queued());
        login("alice");
        manageApprovalApi.startApproval(votedGr);
        manageApprovalApi.startApproval(cancelledGr);
        // Cancelling the approval removes the voting-idle row of Cancelled, leaving only the row
        // of Voted.
        manageApprovalApi.cancelApproval(cancelledGr);
        logout();
        assertEquals(before + 1, queued());
        assertEquals(1, pushNotificationApi.sendDueNotifications());
        // The suffix names the waiting-for-votes event, which shows the queued row belongs to the
        // started promotion.
        assertEquals(Arrays.asList("Waiting (waiting for votes, stage Development)"), subjects("Waiting"));
    }
}
