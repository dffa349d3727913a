/*
 * Tests the lifecycle's response to a bulk request to replace one principal with another. The test
 * calls the ReplacePrincipalListener bean directly and records each progress report its visitor
 * receives. Processes are built and published with GovernedTestSupport helpers and services are
 * governed with them. After the swap the test reloads the stage and the governed artifact's
 * runtime data (owner, ACL and notification actions, task assignees, approval voters) and counts
 * reports per category. The last test checks that a failed replacement leaves the stored stage as
 * it was.
 */
package com.hp.systinet.platform.lifecycle.process.principal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.systinet.notification.email.MailAddress;
import com.hp.systinet.notification.email.MailAddressType;
import com.hp.systinet.notification.email.MailRecipientType;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.GovernedTestSupport;
import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordGroup;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionDefinitionData;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionRuntimeData;
import com.hp.systinet.platform.lifecycle.automaticactionkinds.changeacl.ChangeAclConfiguration;
import com.hp.systinet.platform.lifecycle.automaticactionkinds.changeowner.ChangeOwnerConfiguration;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskData;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskStateData;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.ProcessApi;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.pushnotification.api.NotificationDescriptor;
import com.hp.systinet.pushnotification.api.PushNotificationApi;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.security.acl.PrincipalWithActions;
import com.hp.systinet.security.bulk.report.BulkSecurityReportItem;
import com.hp.systinet.security.bulk.report.Category;
import com.hp.systinet.security.bulk.service.listener.ReplacePrincipalListener;
import com.hp.systinet.security.bulk.service.visitor.PrincipalVisitor;
import com.hp.systinet.security.role.Principal;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Replace a principal everywhere (job 41): the bulk security service (played by the test) asks
 * the lifecycle to swap one principal for another in process stages and governed artifacts.
 */
public class GovernanceProcessPrincipalReplacerTest extends GovernedTestSupport {

    private static final Principal BOB = Principal.getUserPrincipal("bob");
    private static final Principal DAVE = Principal.getUserPrincipal("dave");
    private static final Principal ARCHITECTS = Principal.getGroupPrincipal("architects");

    @Autowired
    private ReplacePrincipalListener replacer;
    @Autowired
    private PushNotificationApi pushNotificationApi;
    @Autowired
    private ProcessApi processApi;

    /**
     * JUnit makes a new test instance per method, so each test starts with an empty report list.
     */
    private final List<BulkSecurityReportItem> reports = new ArrayList<BulkSecurityReportItem>();

    private void replace(Principal from, Principal to) {
        // The visitor only collects the listener's progress reports, for later counting by
        // category.
        replacer.onPrincipalReplace(new PrincipalVisitor() {
            public void reportProgress(BulkSecurityReportItem item) {
                reports.add(item);
            }
        }, from, to);
    }

    private int reported(Category category) {
        int count = 0;
        for (BulkSecurityReportItem item : reports) {
            count += item.getCategory() == category ? 1 : 0;
        }
        return count;
    }

    private static <T> Set<T> set(T... items) {
        Set<T> set = new HashSet<T>();
        Collections.addAll(set, items);
        return set;
    }

    /**
     * Reloads the process on each call, so the stored stage is read, not the in-memory one the
     * test built.
     */
    private GovernanceState firstStage(Long processId) {
        return processApi.getProcess(processId).getStates().get(0);
    }

    /**
     * Reduces voters to their names, so sets compare regardless of record type or order.
     */
    private static Set<String> names(Set<ApprovalStateDataRecord> voters) {
        Set<String> names = new HashSet<String>();
        for (ApprovalStateDataRecord voter : voters) {
            names.add(voter.getName());
        }
        return names;
    }

    @Test
    public void replacesPrincipalInStagesAndGovernedArtifacts() throws Exception {
        GovernanceProcess p = newProcess("Replace", "development", "testing");
        GovernanceState dev = p.getStates().get(0);
        // bob is owner and read-write principal and should be replaced. architects is read-only
        // and should be left alone.
        dev.setPrincipalOwner(BOB);
        dev.setPrincipalsWithReadWriteAccess(set(BOB));
        dev.setPrincipalsWithReadOnlyAccess(set(ARCHITECTS));
        ManualTaskStateData task = new ManualTaskStateData();
        task.setName("Review");
        task.setOrder(1);
        task.setAssigneeSet(set(BOB));
        // bob is added as an extra TO recipient of the user type. The descriptor is serialized to
        // XML and stored as the notification action's configuration bytes.
        NotificationDescriptor<Object> mail = new NotificationDescriptor<Object>("sc-lifecycle.pushnotification.promotionNotification");
        mail.setAdditionalRecipients(new ArrayList<MailAddress>(Collections.singletonList(
                new MailAddress("bob", MailRecipientType.USER, MailAddressType.TO))));
        AutomaticActionDefinitionData notify = new AutomaticActionDefinitionData();
        notify.setAutomaticActionId("platform.lifecycle.automaticActionNotificationMetadata");
        // The notification is not bound to promotion and fires on LEAVING_STAGE.
        notify.setIsPromotionBound(Boolean.FALSE);
        notify.setAutomaticActionConfiguration(new AutomaticActionConfiguration());
        notify.getAutomaticActionConfiguration().setApplyWhen(AutomaticActionEvent.LEAVING_STAGE);
        notify.getAutomaticActionConfiguration().setBytes(pushNotificationApi.toXml(mail).getBytes());
        // Both entries are attached to the first stage and to the process's primary artifact type
        // before publishing.
        for (StateDefinitionData data : set(task, notify)) {
            data.setState(dev);
            data.getArtifactTypes().add(p.getPrimaryArtifactType());
            dev.getStateData().add(data);
        }
        Uuid root = governedService("Governed", publish(p));

        // The replacement runs with no login; an admin logs in afterwards only to read the
        // results.
        replace(BOB, DAVE);

        loginAsAdmin();
        GovernanceState stage = firstStage(p.getId());
        assertEquals(DAVE, stage.getPrincipalOwner());
        assertEquals(set(DAVE), stage.getPrincipalsWithReadWriteAccess());
        assertEquals(set(ARCHITECTS), stage.getPrincipalsWithReadOnlyAccess());
        GovernanceRecord record = governanceApi.getGovernanceRecord(root);
        // The actions are told apart by the ending of their id. The assertions check the owner
        // change, the rebuilt ACL and the parsed notification recipient.
        for (AutomaticActionRuntimeData action : governanceApi.getRuntimeData(root, record.getState(),
                AutomaticActionRuntimeData.class)) {
            AutomaticActionConfiguration conf = action.getAutomaticActionConfiguration();
            if (action.getAutomaticActionId().endsWith("ChangeOwnerMetadata")) {
                assertEquals("dave", new ChangeOwnerConfiguration(conf).getNewOwner());
            } else if (action.getAutomaticActionId().endsWith("ChangeAclMetadata")) {
                // bob's entries are gone, dave's are there, the others are kept once
                assertFalse(conf.getProperties().containsKey("ACL_bob"));
                List<String> principals = new ArrayList<String>();
                ChangeAclConfiguration acl = new ChangeAclConfiguration(conf);
                for (PrincipalWithActions pwa : acl.getPermissionsToReplace()) {
                    principals.add(pwa.getPrincipal());
                }
                Collections.sort(principals);
                // After sorting, the replace list must be exactly architects and dave.
                assertEquals("[architects, dave]", principals.toString());
            } else if (action.getAutomaticActionId().endsWith("NotificationMetadata")) {
                // The recipient is read back by parsing the stored XML bytes.
                MailAddress recipient = pushNotificationApi.fromXml(new StringReader(new String(conf.getBytes())))
                        .getAdditionalRecipients().get(0);
                assertEquals("dave", recipient.getRecepientName());
            }
        }
        ManualTaskData taskData = governanceApi.getRuntimeData(root, record.getState(), ManualTaskData.class).get(0);
        assertEquals(DAVE, taskData.getAssigneeSet().iterator().next().getPrincipal());
        // owner, read-write, task assignee and notification recipient of the stage
        assertEquals(4, reported(Category.LIFECYCLE_PROCESS_STATE));
        // Artifacts are only required to produce at least three reports, not an exact number.
        assertTrue(reported(Category.ARTIFACT) >= 3);
    }

    @Test
    public void votersAreReplacedInApprovalsOnlyWhileShortOfVotes() {
        GovernanceProcess p = newProcess("Votes", "development", "testing");
        setVoters(p.getStates().get(0), "bob", "carol");
        Uuid root = governedService("Voted", publish(p));
        // alice requests approval and bob votes, so the running approval holds one cast vote and
        // carol still outstanding.
        GovernanceRecord record = requestApproval("alice", root);
        voteYes("bob", root);

        // carol has not voted: she leaves, and bob, already a voter, is not added twice
        replace(Principal.getUserPrincipal("carol"), BOB);
        loginAsAdmin();
        // Runtime approval data is looked up by the promotion uuid, not the state.
        ApprovalData approval = governanceApi.getRuntimeData(root, record.getPromotionUuid(), ApprovalData.class).get(0);
        assertEquals(set("bob"), names(approval.getVoters()));
        logout();

        // bob has voted: the approval keeps him, the stage does not
        replace(BOB, DAVE);
        loginAsAdmin();
        approval = governanceApi.getRuntimeData(root, record.getPromotionUuid(), ApprovalData.class).get(0);
        assertEquals(set("bob"), names(approval.getVoters()));
        // The stage's voters are replaced even though the running approval keeps bob.
        assertEquals(set("dave"), names(firstStage(p.getId()).getVoters()));
    }

    @Test
    public void unknownPrincipalCategoryRollsBackEverything() {
        GovernanceProcess p = newProcess("Rollback", "development");
        GovernanceState dev = p.getStates().get(0);
        // architects is both a read-only principal and a group voter with one required vote, so
        // the failure must leave two places unchanged.
        dev.setPrincipalsWithReadOnlyAccess(set(ARCHITECTS));
        ApprovalStateDataRecord group = new ApprovalStateDataRecordGroup();
        group.setName("architects");
        group.setRequiredVotes(1);
        dev.setVoters(set(group));
        publish(p);
        try {
            // The target principal has no category, so the replacement fails with
            // IllegalStateException.
            replace(ARCHITECTS, new Principal(null, "nobody"));
            fail();
        } catch (IllegalStateException e) {
            // expected
        }
        loginAsAdmin();
        GovernanceState stage = firstStage(p.getId());
        // After the failure the reloaded stage still has architects as reader and voter, so no
        // part of the replacement was stored.
        assertTrue(stage.getPrincipalsWithReadOnlyAccess().contains(ARCHITECTS));
        assertEquals(set("architects"), names(stage.getVoters()));
    }
}
