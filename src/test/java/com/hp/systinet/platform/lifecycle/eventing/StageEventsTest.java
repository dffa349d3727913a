/*
 * Tests what stage changes leave behind: stage history records, the productionStage property and
 * stored user events. Each test publishes a process, through the base class or by hand, logs in as
 * alice, creates and governs artifacts, and then drives a stage change or an approval. Results are
 * read back through the private approval API, the governance forest, the repository and the stored
 * user events. The helpers stageHistory, treeOf and codes gather these results for the assertions.
 */
package com.hp.systinet.platform.lifecycle.eventing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordUser;
import com.hp.systinet.platform.lifecycle.history.NextStateHistoryRecord;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.promotion.ApprovalPrivateApi;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEvent;
import com.hp.systinet.platform.userevent.afchange.ArtifactChangeEvent;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.userevent.UserEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job 38: the listeners of stage selection and promotion events write the stage history, the
 * productionStage property and the user events.
 */
public class StageEventsTest extends LifecycleEventsTestSupport {

    @Autowired
    private ApprovalPrivateApi approvalPrivateApi;

    @Test
    public void nextStageWritesHistoryProductionStageAndPromotedEvent() {
        // The process is published without voters, so Development has none and the move to Testing
        // needs no vote.
        GovernanceProcess process = publishProcess();
        login("alice");
        ArtifactBase service = governedService(process, "Billing");

        approvalApi.nextStage(record(service), TESTING);

        // Two entries: the Development entry written when the service was governed, and the
        // Testing entry written by the move.
        List<NextStateHistoryRecord> history = stageHistory(service);
        assertEquals(2, history.size());
        assertEquals(DEVELOPMENT, history.get(0).getState());
        // The old entry ends one millisecond before the new one starts, so the periods meet
        // without overlap; for example, Testing from 1000 means Development up to 999.
        assertEquals(history.get(1).getValidFrom().getTime() - 1, history.get(0).getValidTo().getTime());
        assertEquals(TESTING, history.get(1).getState());
        // The current entry stays open until MAX_DATE.
        assertEquals(GovernanceRecord.MAX_DATE, history.get(1).getValidTo());
        // The history entry names the process by its base uuid, not by its id.
        assertEquals(process.getBaseUuid(), history.get(1).getProcessUuid());
        assertEquals(TESTING, repositoryService.getArtifact(service.get_uuid()).getProperty("productionStage"));
        List<ArtifactChangeEvent> events = userEvents(ArtifactChangeEvent.class, service);
        assertEquals(1, events.size());
        // Only the move produces a promoted event; governing the service produced none, as the
        // next test checks.
        assertEquals("ARTIFACT_PROMOTED", events.get(0).getEventTypeCode());
        assertEquals("Business Service Billing moved from stage Development to stage Testing.", events.get(0).getMessage());
        assertEquals(service.get_uuid().toString(), events.get(0).getArtifactUuid());
    }

    /** Entering the first stage writes history and the stage (as a new revision), but no promoted event. */
    @Test
    public void governingSelectsTheFirstStageOfEveryTreeMember() {
        GovernanceProcess process = publishProcess();
        login("alice");
        ArtifactBase service = governedService(process, "Orders", "Orders WS");

        // The tree holds the business service and its single web service, hence a size of two.
        List<ArtifactBase> tree = treeOf(service);
        assertEquals(2, tree.size());
        for (ArtifactBase member : tree) {
            assertEquals(member.getName(), DEVELOPMENT, member.getProperty("productionStage"));
            // Creation gives revision 1, and writing the first stage stores revision 2.
            assertEquals(member.getName(), Integer.valueOf(2), member.get_revision());
            assertEquals(member.getName(), 1, stageHistory(member).size());
        }
        assertTrue(userEvents(ArtifactChangeEvent.class, service).isEmpty());
    }

    /** Types without the productionStage property are governed without a new revision. */
    @Test
    public void typeWithoutProductionStageKeepsItsRevision() {
        // Built by hand because the base helper only builds processes for business services; this
        // one governs documentation and has a single Development stage.
        GovernanceProcess process = new GovernanceProcess();
        process.setName("Documents");
        process.setPrimaryArtifactType(new ArtifactType("documentation", null));
        GovernanceState development = new GovernanceState();
        development.setState(DEVELOPMENT);
        development.setProcess(process);
        process.getStates().add(development);
        // Published as the administrator; the document is then created as alice.
        loginAsAdmin();
        manageProcessApi.publishAndSaveProcess(process);
        logout();
        login("alice");
        ArtifactBase document = artifact("documentation", "Guide", null);

        manageGovernanceApi.governArtifact(document.get_uuid(), process.getId());

        assertEquals(DEVELOPMENT, record(document).getState());
        assertEquals(1, stageHistory(document).size());
        // The revision stays at 1 because this type has no productionStage property to write.
        assertEquals(Integer.valueOf(1), repositoryService.getArtifact(document.get_uuid()).get_revision());
    }

    /**
     * Promotion events of the root (not of the other tree members) become approval-request
     * events; a failure that is no validation failure adds none (the denial is the voter's event).
     */
    @Test
    public void promotionEventsBecomeApprovalRequestEventsOfTheRoot() {
        // bob is the only voter, with one required vote.
        GovernanceProcess process = publishProcess(voter(new ApprovalStateDataRecordUser(), "bob"));
        login("alice");
        ArtifactBase service = governedService(process, "Payments", "Payments WS");
        // The expected codes follow these steps: start gives CREATED, cancel gives CANCELLED,
        // start gives CREATED, bob's no gives DENIED, start gives CREATED, and bob's yes gives
        // PROCESSED followed by APPROVED.
        manageApprovalApi.startApproval(record(service));
        manageApprovalApi.cancelApproval(record(service));
        manageApprovalApi.startApproval(record(service));
        vote("bob", service, false, "Not yet");
        manageApprovalApi.startApproval(record(service));
        vote("bob", service, true, "Fine");

        List<LifecycleUserEvent> events = userEvents(LifecycleUserEvent.class, service);
        assertEquals("APPROVAL_REQUEST_CREATED APPROVAL_REQUEST_CANCELLED APPROVAL_REQUEST_CREATED "
                + "APPROVAL_REQUEST_DENIED APPROVAL_REQUEST_CREATED APPROVAL_REQUEST_PROCESSED "
                + "APPROVAL_REQUEST_APPROVED", codes(events));
        for (LifecycleUserEvent event : events) {
            // Every event names the business service as its root, including events raised for the
            // web service in its tree.
            assertEquals(service.get_uuid().toString(), event.getRootArtifactUuid());
        }
    }

    /** User events that cannot be stored (too long a name) are only logged: the lifecycle goes on. */
    @Test
    public void failedUserEventsDoNotStopTheLifecycle() {
        GovernanceProcess process = publishProcess();
        login("alice");
        // A name of 300 characters, ten characters repeated thirty times, which is too long for
        // the user event to be stored.
        ArtifactBase service = governedService(process, StringUtils.repeat("Long name ", 30));

        approvalApi.nextStage(record(service), TESTING);
        manageApprovalApi.startApproval(record(service));

        // The service still reached Testing and passed approval even though its events failed to
        // store.
        assertEquals(TESTING, record(service).getLastApprovedState());
        // No user event of any kind was stored for the artifact.
        assertTrue(userEvents(UserEvent.class, service).isEmpty());
    }

    private List<NextStateHistoryRecord> stageHistory(ArtifactBase artifact) {
        // Reads only the stage history records of the artifact.
        return approvalPrivateApi.getHistoryData(artifact.get_uuid(), false, NextStateHistoryRecord.class);
    }

    private List<ArtifactBase> treeOf(ArtifactBase root) {
        List<ArtifactBase> tree = new ArrayList<ArtifactBase>();
        // Each governance record of the root's flat forest is resolved to its stored artifact, so
        // the properties and revision are read as stored.
        for (GovernanceRecord member : governanceApi.getGovernanceFlatForest(root.get_uuid())) {
            tree.add(repositoryService.getArtifact(member.getArtifactUuid()));
        }
        return tree;
    }

    private static String codes(List<? extends UserEvent> events) {
        List<String> codes = new ArrayList<String>();
        for (UserEvent event : events) {
            codes.add(event.getEventTypeCode());
        }
        // Codes are joined with single spaces in list order, which follows the event ids; for
        // example, two events give "A B".
        return StringUtils.join(codes, " ");
    }
}
