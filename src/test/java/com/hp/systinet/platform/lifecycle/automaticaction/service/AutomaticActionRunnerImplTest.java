/*
 * Tests the automatic-action runner. Governing an artifact in a published process fires the first
 * stage's entering actions, by default after the surrounding transaction commits, inline when a
 * call-context flag is set, and not at all if the transaction rolls back. Results are read from
 * the artifact's ACL, the per-action execution statuses and the audit lines, all through
 * AutomaticActionTestSupport helpers. A final test calls the runner directly, during a running
 * approval, to compare post- and pre-promotion events.
 */
package com.hp.systinet.platform.lifecycle.automaticaction.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordUser;
import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionRunner;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionDefinitionData;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionRuntimeData.ExecutionStatus;
import com.hp.systinet.platform.lifecycle.callcontext.CallContext;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.security.role.Principal;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Job 26: automatic actions run on lifecycle events, after the caller commits or inline, each with
 * its execution status and audit.
 */
public class AutomaticActionRunnerImplTest extends AutomaticActionTestSupport {

    /**
     * Call-context key; while it is TRUE during governArtifact, the actions run inside the
     * caller's transaction instead of after commit.
     */
    private static final String INLINE = "callcontext.lifecycle.automaticaction.runinthesametx";
    /**
     * ACL as acl() renders it after the change-ACL action has run for the first stage below.
     */
    private static final List<String> BOB_RW = Arrays.asList("USER:bob[READ, WRITE]");
    /**
     * ACL a newly governed artifact has before any change-ACL action has run.
     */
    private static final List<String> DEFAULT_ACL = Arrays.asList("ROLE:Provider@defaultDomain[READ, WRITE]");

    @Autowired
    private CallContext callContext;
    @Autowired
    private AutomaticActionRunner runner;
    @Autowired
    private ManageApprovalApi manageApprovalApi;
    @Autowired
    private GovernanceApi governanceApi;

    /** A published process whose first stage gives bob alone read-write access. */
    private GovernanceProcess bobProcess(String name) {
        GovernanceProcess p = process(name, "Development", "Testing");
        // Read-write principals on the first stage are what the change-ACL entering action
        // applies.
        p.getStates().get(0).setPrincipalsWithReadWriteAccess(Collections.singleton(Principal.getUserPrincipal("bob")));
        return publish(p);
    }


    @Test
    public void governingRunsTheEnteringActionsOfTheStage() {
        GovernanceProcess p = bobProcess("Main");
        ArtifactBase a = artifact("alice", "S1");
        govern("alice", a, p);
        assertEquals(BOB_RW, acl(a));
        assertEquals(Arrays.asList(ExecutionStatus.SUCCESSFUL), statuses(a, CHANGE_ACL));
        // Exactly one audit line is expected, naming the action, the event, the stage and the
        // process.
        assertEquals(Arrays.asList("INFO Automatic action Change access rights ran on event ENTERING_STAGE in stage "
                + STAGES + ":development of process " + p.getBaseUuid() + "."), actionAudits(p));
    }

    @Test
    public void actionsRunAfterCommitUnlessInlineAndNeverAfterRollback() {
        final GovernanceProcess p = bobProcess("Tx");
        final ArtifactBase deferred = artifact("alice", "Deferred");
        final ArtifactBase inline = artifact("alice", "Inline");
        final ArtifactBase rolledBack = artifact("alice", "RolledBack");
        login("alice");
        new TransactionTemplate(transactionManager).execute(new TransactionCallback<Object>() {
            public Object doInTransaction(TransactionStatus status) {
                manageGovernanceApi.governArtifact(deferred.get_uuid(), p.getId());
                // Still the default ACL inside the transaction, because the action waits for the
                // commit.
                assertEquals(DEFAULT_ACL, acl(deferred));
                callContext.put(INLINE, Boolean.TRUE);
                try {
                    manageGovernanceApi.governArtifact(inline.get_uuid(), p.getId());
                } finally {
                    // Removed in finally so the inline flag covers only this one call and not
                    // later governing.
                    callContext.remove(INLINE);
                }
                // The inline action has already changed the ACL before the transaction ends.
                assertEquals(BOB_RW, acl(inline));
                return null;
            }
        });
        // After commit, the deferred action has run too.
        assertEquals(BOB_RW, acl(deferred));
        assertEquals(Arrays.asList(ExecutionStatus.SUCCESSFUL), statuses(inline, CHANGE_ACL));
        new TransactionTemplate(transactionManager).execute(new TransactionCallback<Object>() {
            public Object doInTransaction(TransactionStatus status) {
                manageGovernanceApi.governArtifact(rolledBack.get_uuid(), p.getId());
                // Marking the transaction rollback-only means its deferred action never runs.
                status.setRollbackOnly();
                return null;
            }
        });
        assertEquals(DEFAULT_ACL, acl(rolledBack));
        // Only the deferred and inline runs are audited; the rolled-back governing adds no line.
        assertEquals(2, actionAudits(p).size());
    }

    @Test
    public void aFailingActionIsRecordedAndTheOthersRunInIdOrder() {
        GovernanceProcess p = process("Fail", "Development", "Testing");
        // no descriptor bytes: the notification fails
        addAction(p, 0, NOTIFICATION, config(AutomaticActionEvent.ENTERING_STAGE));
        addAction(p, 0, CHANGE_OWNER, config(AutomaticActionEvent.ENTERING_STAGE, "owner", "u-bob"));
        publish(p);
        ArtifactBase a = artifact("alice", "S1");
        govern("alice", a, p);
        assertEquals(Arrays.asList(ExecutionStatus.FAILED), statuses(a, NOTIFICATION));
        assertEquals(Arrays.asList(ExecutionStatus.SUCCESSFUL), statuses(a, CHANGE_OWNER));
        List<String> audits = actionAudits(p);
        // Three lines: the stage's own change-ACL action, then change owner, then the notification
        // error, which does not stop the others.
        assertEquals(3, audits.size());
        assertTrue(audits.get(0), audits.get(0).startsWith("INFO Automatic action Change access rights ran"));
        assertTrue(audits.get(1), audits.get(1).startsWith("INFO Automatic action Change owner ran"));
        assertTrue(audits.get(2), audits.get(2).startsWith("ERROR Automatic action Send notification failed on event ENTERING_STAGE"));
    }

    @Test
    public void prePromotionActionsRunInlinePastTheApprovalLock() {
        final GovernanceProcess p = process("Lock", "Development", "Testing");
        ApprovalStateDataRecordUser voter = new ApprovalStateDataRecordUser();
        voter.setName("bob");
        voter.setRequiredVotes(1);
        // A single user voter puts the promotion under approval once startApproval is called.
        p.getStates().get(0).setVoters(Collections.<ApprovalStateDataRecord>singleton(voter));
        publish(p);
        final ArtifactBase a = artifact("alice", "S1");
        GovernanceRecord gr = govern("alice", a, p);
        login("alice");
        manageApprovalApi.startApproval(gr);
        logout();
        // Kept so the later check can show that the pre-promotion run moved the promotion start
        // time forward.
        long started = record(a).getPromotionStarted().getTime();
        // A post-promotion action against a record under approval fails: the ACL is unchanged and
        // an ERROR audit follows the governing one.
        runChangeAcl(a, AutomaticActionEvent.POST_PROMOTION_SUCCEEDED, "ACL_carol");
        assertEquals(Arrays.asList("USER:bob[READ]"), acl(a));
        assertTrue(actionAudits(p).get(1).startsWith("ERROR Automatic action Change access rights failed on event POST_PROMOTION_SUCCEEDED"));
        // A pre-promotion action gets past the approval lock, adds the second READ entry and
        // restarts the promotion.
        runChangeAcl(a, AutomaticActionEvent.PRE_PROMOTION_SUCCEEDED, "ACL_dave");
        assertEquals(Arrays.asList("USER:bob[READ]", "USER:dave[READ]"), acl(a));
        assertTrue(record(a).getPromotionStarted().getTime() > started);
    }

    /** Runs a change-ACL action granting READ to the principal key on the event, in a transaction. */
    private void runChangeAcl(final ArtifactBase a, final AutomaticActionEvent event, final String key) {
        asAdmin(new TransactionCallback<Object>() {
            public Object doInTransaction(TransactionStatus status) {
                // The definition is built in memory and never saved; createData ties it to the
                // record's current promotion before the runner gets it.
                AutomaticActionDefinitionData definition = new AutomaticActionDefinitionData();
                definition.setAutomaticActionId(CHANGE_ACL);
                definition.setAutomaticActionConfiguration(config(event, key, "u-u-r"));
                GovernanceRecord gr = governanceApi.getGovernanceRecord(a.get_uuid());
                runner.execute(event, gr, Collections.singletonList(definition.createData(gr.getPromotionUuid(), gr)));
                return null;
            }
        });
    }
}
