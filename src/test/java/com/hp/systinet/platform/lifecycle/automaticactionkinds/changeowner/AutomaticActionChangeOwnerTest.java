/*
 * Tests the change-owner action. Owners are read back through owner(), and mails from the
 * GreenMail server through mails(), which clears the mailboxes on each call. One test lets the
 * stage's principal owner drive the action. Another adds configured actions to both stages and
 * moves the root artifact between them. The last calls the action directly while an approval is in
 * progress and with no configuration, and expects the owner to stay unchanged.
 */
package com.hp.systinet.platform.lifecycle.automaticactionkinds.changeowner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalApi;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordUser;
import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionRuntimeException;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionRuntimeData.ExecutionStatus;
import com.hp.systinet.platform.lifecycle.automaticaction.service.AutomaticActionTestSupport;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.security.role.Principal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * Job 28: the change-owner action gives the artifacts entering a stage a new owner and can mail
 * the new and previous owners.
 */
public class AutomaticActionChangeOwnerTest extends AutomaticActionTestSupport {

    @Autowired
    private ApprovalApi approvalApi;
    @Autowired
    private ManageApprovalApi manageApprovalApi;

    /**
     * Reads as the administrator without relations, so the owner is read whatever rights the last
     * test step left.
     */
    private String owner(ArtifactBase a) {
        loginAsAdmin();
        try {
            return repositoryService.getArtifact(a.get_uuid(), ArtifactPartSelector.NO_RELATIONS).get_owner();
        } finally {
            logout();
        }
    }

    /** "recipient: subject" of each mail received, sorted. */
    private static List<String> mails() throws Exception {
        List<String> result = new ArrayList<String>();
        for (MimeMessage m : mail.getReceivedMessages()) {
            // Only the first TO recipient of each mail is used, so each mail is expected to name a
            // single recipient.
            result.add(m.getRecipients(Message.RecipientType.TO)[0] + ": " + m.getSubject());
        }
        Collections.sort(result);
        // Purging after the read means each call reports only the mails that arrived since the
        // previous call.
        mail.purgeEmailFromAllMailboxes();
        return result;
    }

    @Test
    public void enteringTheStageMakesTheStageOwnerTheOwner() throws Exception {
        GovernanceProcess p = process("Owner", "Development", "Testing");
        p.getStates().get(0).setPrincipalOwner(Principal.getUserPrincipal("bob"));
        publish(p);
        ArtifactBase a = artifact("alice", "S1");
        govern("alice", a, p);
        assertEquals("bob", owner(a));
        // No action is added explicitly, yet one successful change-owner run is expected, because
        // setting the stage owner is what schedules it.
        assertEquals(Arrays.asList(ExecutionStatus.SUCCESSFUL), statuses(a, CHANGE_OWNER));
        assertEquals(Collections.emptyList(), mails());
    }

    @Test
    public void groupAndRoleOwnersOfTheTreeOrTheArtifactWithMails() throws Exception {
        // Clears mail left behind by earlier tests, so the assertions below count only this test's
        // mails.
        mails();
        GovernanceProcess p = process("Owners", "Development", "Testing");
        p.getApplicableTo().add(new ArtifactType("webServiceArtifact", null));
        // "g-architects" names a group owner. includeSubartifacts extends the change to the child
        // through the services relation, and sendNotificationEmails turns on the mails.
        addAction(p, 0, CHANGE_OWNER, config(AutomaticActionEvent.ENTERING_STAGE, "owner", "g-architects",
                "includeSubartifacts", "true", "sendNotificationEmails", "true"));
        // The second stage's action has neither the subartifact nor the mail setting, so only the
        // root changes and no mail follows.
        addAction(p, 1, CHANGE_OWNER, config(AutomaticActionEvent.ENTERING_STAGE, "owner", "r-Shared"));
        publish(p);
        ArtifactBase child = artifact("alice", "webServiceArtifact", "W1");
        ArtifactBase root = artifact("alice", TYPE, "B1", "services", child);
        GovernanceRecord gr = govern("alice", root, p);
        assertEquals(Arrays.asList("group:architects", "group:architects"), Arrays.asList(owner(root), owner(child)));
        String subject = "Owner of artifacts changed (entering the stage, stage Development)";
        // Expected recipients are alice, the previous owner, and carol, each with a subject naming
        // the event and the stage.
        assertEquals(Arrays.asList("alice@example.com: " + subject, "carol@example.com: " + subject), mails());
        login("carol");
        approvalApi.nextStage(gr, stage("Testing"));
        logout();
        // Only the root becomes role:Shared. The child keeps group:architects from the first
        // stage.
        assertEquals(Arrays.asList("role:Shared", "group:architects"), Arrays.asList(owner(root), owner(child)));
        assertEquals(Collections.emptyList(), mails());
    }

    @Test
    public void aRefusedOrUnconfiguredChangeFailsTheAction() {
        GovernanceProcess p = process("Locked", "Development", "Testing");
        ApprovalStateDataRecordUser voter = new ApprovalStateDataRecordUser();
        voter.setName("bob");
        voter.setRequiredVotes(1);
        p.getStates().get(0).setVoters(Collections.<ApprovalStateDataRecord>singleton(voter));
        publish(p);
        ArtifactBase a = artifact("alice", "S1");
        final GovernanceRecord gr = govern("alice", a, p);
        login("alice");
        // Starting the approval on a stage that needs bob's vote puts the record into transition
        // before the action is called.
        manageApprovalApi.startApproval(gr);
        logout();
        // The loop tries an owner setting and then an empty configuration. The catch blocks check
        // which exception each one produced.
        for (final String[] properties : new String[][] {{"owner", "u-bob"}, {}}) {
            try {
                asAdmin(new TransactionCallback<Object>() {
                    public Object doInTransaction(TransactionStatus status) {
                        registry.getAutomaticActionMetadata(CHANGE_OWNER).getAutomaticAction().onEvent(
                                AutomaticActionEvent.ENTERING_STAGE, config(AutomaticActionEvent.ENTERING_STAGE, properties), gr);
                        return null;
                    }
                });
                fail(Arrays.toString(properties));
            } catch (AutomaticActionRuntimeException locked) {
                // An AutomaticActionRuntimeException is expected only for the two-element owner
                // setting.
                assertEquals(2, properties.length);
            } catch (NullPointerException noOwner) {
                // A NullPointerException is expected only for the empty configuration, which has
                // no owner key.
                assertEquals(0, properties.length);
            }
        }
        // Neither failed call changed the owner.
        assertEquals("alice", owner(a));
    }
}
