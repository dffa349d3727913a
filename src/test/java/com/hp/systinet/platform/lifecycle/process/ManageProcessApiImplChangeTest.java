/*
 * Exercises the calls that move governed artifact trees between governance processes and stages,
 * using a business service root with a web service child. Each test builds processes, creates and
 * governs artifacts under one login, then switches identity to check who may make a change and
 * what the governance records, approval history and repository properties hold afterwards. The
 * bulk calls return one result code per input UUID, and the tests compare those codes as lists in
 * the same order as the input. Processes, artifacts, records and logins come from helpers of the
 * base class.
 */
package com.hp.systinet.platform.lifecycle.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.GovernanceResult.ResultCode;
import com.hp.systinet.platform.lifecycle.approval.ApprovalApi;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalAccessException;
import com.hp.systinet.platform.lifecycle.governance.GovernanceTestBase;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord.ApprovalStatus;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.util.PropertiesUtil;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Administrative changes of the process or stage of governed artifacts (job 11). They are made as
 * systinet:admin, or as carol, who administers governance processes in alice's domain.
 */
public class ManageProcessApiImplChangeTest extends GovernanceTestBase {

    /**
     * Used only to read approval history, where an administrative process change leaves a single
     * MANAGED entry per artifact.
     */
    @Autowired
    private ApprovalApi approvalApi;

    @Test
    public void changeGovernanceProcessMovesTheTreeKeepingItsStage() {
        // Two processes for the same types, so the tree has a compatible target to move to.
        GovernanceProcess first = process("businessServiceArtifact", "webServiceArtifact");
        GovernanceProcess second = process("businessServiceArtifact", "webServiceArtifact");
        login("alice");
        ArtifactBase ws = webService();
        ArtifactBase bs = service(ws.get_uuid());
        govern(first, bs);

        // Runs under the login that governed the tree, not as administrator, and still succeeds.
        assertTrue(manageProcessApi.changeGovernanceProcess(bs.get_uuid(), second));

        // The root and its child are checked alike: the child's record follows the root into the
        // new process and keeps its root UUID.
        for (ArtifactBase artifact : new ArtifactBase[] {bs, ws}) {
            assertEquals(second.getId(), record(artifact).getProcessId());
            assertEquals(stage("development"), record(artifact).getState());
            assertEquals(bs.get_uuid(), record(artifact).getRootArtifactUuid());
            List<ApprovalHistoryRecord> approvals = approvalApi.getAllApprovalHistoryRecords(artifact.get_uuid());
            // Exactly one history record per artifact, so the change replaces any earlier entries
            // instead of adding to them.
            assertEquals(1, approvals.size());
            assertEquals(ApprovalStatus.MANAGED, approvals.get(0).getStatus());
        }
        assertEquals(bs.get_uuid(), record(ws).getParentArtifactUuid());
    }

    @Test
    public void changeStageOrProcessSetsStageProcessAndApproval() {
        GovernanceProcess first = process("businessServiceArtifact", "webServiceArtifact");
        GovernanceProcess second = process("businessServiceArtifact", "webServiceArtifact");
        login("alice");
        ArtifactBase ws = webService();
        ArtifactBase bs = service(ws.get_uuid());
        ArtifactBase fresh = service();
        govern(first, bs);
        // Needed because changeStageOrProcess refuses non-administrators with
        // only_admin_can_manage_governance, as changeRefusals shows.
        loginAsAdmin();

        // A null process keeps the current one, so only the stage changes; the child follows, as
        // the next two assertions show.
        assertTrue(manageProcessApi.changeStageOrProcess(bs.get_uuid(), null, stage("testing"), false));
        assertEquals(stage("testing"), record(ws).getState());
        assertEquals(first.getId(), record(ws).getProcessId());

        // With the last flag true, the root shows the new stage as last approved, the current
        // repository revision as last approved revision, and no transition in progress.
        assertTrue(manageProcessApi.changeStageOrProcess(bs.get_uuid(), second, stage("production"), true));
        GovernanceRecord root = record(bs);
        assertEquals(second.getId(), root.getProcessId());
        assertEquals(stage("production"), root.getLastApprovedState());
        // The expected revision is read fresh from the repository, so it reflects any revision
        // bump made by the change itself.
        assertEquals(repositoryService.getArtifact(bs.get_uuid()).get_revision(), root.getLastApprovedRevision());
        assertFalse(root.getInTransition());

        // useFirstStage puts the tree into the first stage of the process
        assertTrue(manageProcessApi.changeGovernanceProcess(bs.get_uuid(), first, true));
        assertEquals(stage("development"), record(ws).getState());

        // an artifact not governed yet is governed; without process and stage nothing is set
        assertFalse(manageProcessApi.changeStageOrProcess(fresh.get_uuid(), null, null, false));
        assertTrue(manageProcessApi.changeStageOrProcess(fresh.get_uuid(), second, null, false));
        // With a process but no stage, the new artifact lands in development, the same stage
        // useFirstStage gave the tree above.
        assertEquals(stage("development"), record(fresh).getState());
    }

    @Test
    public void processAdministratorOfTheDomainMovesAndUngovernsTreesWithoutAnAclEntry() {
        GovernanceProcess process = process("businessServiceArtifact", "webServiceArtifact");
        login("alice");
        ArtifactBase ws = webService();
        ArtifactBase bs = service(ws.get_uuid());
        govern(process, bs);
        // This user administers processes in the creating user's domain but has no ACL entry on
        // the artifacts.
        login("carol");

        assertTrue(manageProcessApi.changeStageOrProcess(bs.get_uuid(), process, stage("testing"), false));
        for (ArtifactBase artifact : new ArtifactBase[] {bs, ws}) {
            // The stage is also written to the productionStage property of each repository
            // artifact, not only to the governance records.
            assertEquals(stage("testing"), repositoryService.getArtifact(artifact.get_uuid()).getProperty("productionStage"));
        }
        // A user without write access is refused ungoverning, and the message names the root UUID.
        login("dave");
        expect(LifecycleIllegalAccessException.class,
                new L10nLifecycle("cannot_ungovern_user_has_not_write").arg(bs.get_uuid()).getString(),
                () -> manageGovernanceApi.ungovernArtifactWithSubtree(bs.get_uuid()));
        login("carol");
        manageGovernanceApi.ungovernArtifactWithSubtree(bs.get_uuid());
        assertFalse(record(bs).isGoverned());
    }

    @Test
    public void changeRefusals() {
        // The process has a voter so that startApproval can later put the record into transition.
        GovernanceProcess process = publish(withVoter(newProcess("businessServiceArtifact", "webServiceArtifact")));
        // Applicable to web services only, so it is incompatible with the business service root.
        GovernanceProcess forWebServices = process("webServiceArtifact");
        login("alice");
        ArtifactBase ws = webService();
        ArtifactBase bs = service(ws.get_uuid());
        ArtifactBase never = service();
        govern(process, bs);

        // The creating user may call changeGovernanceProcess, as the first test shows, but
        // changeStageOrProcess needs an administrator.
        expect(LifecycleIllegalAccessException.class, new L10nLifecycle("only_admin_can_manage_governance").getString(),
                () -> manageProcessApi.changeStageOrProcess(bs.get_uuid(), null, stage("testing"), false));
        expect(LifecycleException.class, new L10nLifecycle("not_governed_artifact").getString(),
                () -> manageProcessApi.changeGovernanceProcess(never.get_uuid(), process));
        // An incompatible process is refused by returning false, not by throwing.
        assertFalse(manageProcessApi.changeGovernanceProcess(bs.get_uuid(), forWebServices));

        loginAsAdmin();
        // Only the root of a tree can be changed; the web service child is rejected even for the
        // administrator.
        expect(LifecycleException.class, new L10nLifecycle("not_root_record").getString(),
                () -> manageProcessApi.changeStageOrProcess(ws.get_uuid(), null, stage("testing"), false));
        assertFalse(manageProcessApi.changeStageOrProcess(bs.get_uuid(), forWebServices, null, false));
        // An unacceptable stage is also refused with false rather than an exception.
        assertFalse(manageProcessApi.changeStageOrProcess(bs.get_uuid(), null, stage("retired"), false));
        logout();

        // Gives a user read-only access and starts an approval, leaving the root record in
        // transition for the checks below.
        readOnlyFor("dave", bs.get_uuid());
        startApproval(bs);
        loginAsAdmin();
        // Both calls are blocked while the record is in transition, even for the administrator.
        expect(LifecycleException.class, new L10nLifecycle("cannot_proceed_governance_record_is_in_transition").getString(),
                () -> manageProcessApi.changeStageOrProcess(bs.get_uuid(), null, stage("testing"), false));
        expect(LifecycleException.class, new L10nLifecycle("cannot_proceed_governance_record_is_in_transition").getString(),
                () -> manageProcessApi.changeGovernanceProcess(bs.get_uuid(), process));
        login("dave");
        // The record is still in transition, yet this user gets the write-permission error, so for
        // changeGovernanceProcess access is checked before the transition state.
        expect(LifecycleIllegalAccessException.class,
                new L10nLifecycle("cannot_changeGovernanceProcess_user_has_not_write").arg(bs.get_uuid()).getString(),
                () -> manageProcessApi.changeGovernanceProcess(bs.get_uuid(), process));
    }

    @Test
    public void setGovernanceProcessAndStageWithResultReportsEachArtifact() {
        // a process for all business artifacts, so a web service may be the root of a tree
        GovernanceProcess process = publish(withVoter(newProcess("businessArtifact")));
        GovernanceProcess forWebServices = process("webServiceArtifact");
        login("alice");
        ArtifactBase ws = webService();
        ArtifactBase bs = service(ws.get_uuid());
        ArtifactBase fresh = service();
        ArtifactBase voting = service();
        govern(process, bs);
        govern(process, voting);
        startApproval(voting);
        // The order is an ungoverned service, a child, a record in transition and a root, and the
        // codes come back in the same order.
        List<Uuid> uuids = Arrays.asList(fresh.get_uuid(), ws.get_uuid(), voting.get_uuid(), bs.get_uuid());
        // A non-administrator gets NOT_ADMIN for every entry, whatever the state of the artifact.
        assertEquals(Arrays.asList(ResultCode.NOT_ADMIN, ResultCode.NOT_ADMIN, ResultCode.NOT_ADMIN, ResultCode.NOT_ADMIN),
                codes(manageProcessApi.setGovernanceProcessAndStageWithResult(uuids, process, stage("testing"), false, false)));
        loginAsAdmin();

        // Traced per entry: the ungoverned service is governed (SUCCESS), the child is
        // SECONDARY_ARTIFACT, the voting service is IN_TRANSITION, and the root is SUCCESS.
        assertEquals(Arrays.asList(ResultCode.SUCCESS, ResultCode.SECONDARY_ARTIFACT, ResultCode.IN_TRANSITION, ResultCode.SUCCESS),
                codes(manageProcessApi.setGovernanceProcessAndStageWithResult(uuids, process, stage("testing"), false, false)));
        assertEquals(stage("testing"), record(fresh).getState());
        // The child was reported as secondary, yet it reached testing because its root was moved.
        assertEquals(stage("testing"), record(ws).getState());
        List<Uuid> root = Arrays.asList(bs.get_uuid());
        // With the last flag set, an artifact that is already governed is reported GOVERNED.
        assertEquals(Arrays.asList(ResultCode.GOVERNED),
                codes(manageProcessApi.setGovernanceProcessAndStageWithResult(root, process, null, false, true)));
        assertEquals(Arrays.asList(ResultCode.NOT_COMPATIBLE),
                codes(manageProcessApi.setGovernanceProcessAndStageWithResult(root, forWebServices, null, false, false)));
        // With neither a process nor a stage there is nothing to set, so the call reports FAILURE.
        assertEquals(Arrays.asList(ResultCode.FAILURE),
                codes(manageProcessApi.setGovernanceProcessAndStageWithResult(root, null, null, false, false)));
    }

    @Test
    public void setGovernanceProcessWithResultReportsEachArtifact() {
        GovernanceProcess first = process("businessServiceArtifact", "webServiceArtifact");
        GovernanceProcess second = process("businessServiceArtifact", "webServiceArtifact");
        login("alice");
        ArtifactBase governed = service();
        ArtifactBase fresh = service();
        ArtifactBase readOnly = service();
        govern(first, governed);
        readOnlyFor("dave", readOnly.get_uuid());
        readOnlyFor("dave", governed.get_uuid());
        // The third UUID is newly generated and matches no artifact, so it is reported
        // ARTIFACT_DELETED.
        List<Uuid> uuids = Arrays.asList(governed.get_uuid(), fresh.get_uuid(), PropertiesUtil.newUuid());

        // Both an artifact that is already governed and an ungoverned one end up in the second
        // process.
        assertEquals(Arrays.asList(ResultCode.SUCCESS, ResultCode.SUCCESS, ResultCode.ARTIFACT_DELETED),
                codes(manageProcessApi.setGovernanceProcessWithResult(uuids, second, false)));
        assertEquals(second.getId(), record(governed).getProcessId());
        assertEquals(second.getId(), record(fresh).getProcessId());
        // With the last flag true, an artifact that is already governed is reported GOVERNED, even
        // for a process other than its current one.
        assertEquals(Arrays.asList(ResultCode.GOVERNED),
                codes(manageProcessApi.setGovernanceProcessWithResult(Arrays.asList(governed.get_uuid()), first, true)));
        login("dave");
        // The read-only user gets NO_WRITE_PERMISSION on an artifact that was never governed.
        assertEquals(Arrays.asList(ResultCode.NO_WRITE_PERMISSION),
                codes(manageProcessApi.setGovernanceProcessWithResult(Arrays.asList(readOnly.get_uuid()), first, false)));
    }
}
