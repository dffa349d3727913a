/*
 * Tests moving a governed tree to another stage with approvalApi.nextStage, and the stages
 * approvalApi.getAllowedNextStages offers. They run against the three-stage process from
 * PromotionTestSupport: Development may go to Testing after approval or to Production at any time,
 * and Testing may go to Production after approval. Each test governs fresh services as alice, may
 * request approval, and then moves the record. Because every call changes the stored records, the
 * tests read results back through record(...) and not from the objects they passed in.
 */
package com.hp.systinet.platform.lifecycle.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 18: moving a governed tree to another stage, and the stages it may move to.
 */
public class ApprovalApiImplTest extends PromotionTestSupport {

    private GovernanceProcess process;

    @Before
    public void process() {
        if (process == null) {
            process = publishProcess("Stages");
        }
        // Every test acts as alice, so the services created below are hers.
        login("alice");
    }

    /**
     * The process has no Development voters, so startApproval approves at once and Development
     * becomes the last approved stage. Only the uuid is returned because the record object is
     * stale after the call.
     */
    private Uuid approvedService(String name) {
        GovernanceRecord record = governedService(name, process);
        manageApprovalApi.startApproval(record);
        return record.getArtifactUuid();
    }

    /**
     * A set makes the comparison with getAllowedNextStages ignore order.
     */
    private static Set<Category> stages(Category... categories) {
        return new HashSet<Category>(Arrays.asList(categories));
    }

    private Category productionStage(Uuid uuid) {
        return repositoryService.getArtifact(uuid).getProperty("productionStage");
    }

    @Test
    public void nextStageMovesTheTreeAndItsArtifacts() {
        ArtifactBase ws = newArtifact("webServiceArtifact", "Moved WS", null);
        ArtifactBase bs = newArtifact("businessServiceArtifact", "Moved", "services", ws.get_uuid());
        // Approval comes first because Development leads to Testing only AFTER_APPROVAL. Governing
        // the business service also governs the web service below it.
        manageApprovalApi.startApproval(manageGovernanceApi.governArtifact(bs.get_uuid(), process.getId()));
        // Read again, because startApproval changed the stored root.
        GovernanceRecord root = record(bs.get_uuid());

        approvalApi.nextStage(root, TESTING);

        GovernanceRecord stored = record(bs.get_uuid());
        assertEquals(TESTING, stored.getState());
        // Moving keeps the Development approval as the last approved stage, and the status drops
        // back to INPROGRESS in the new stage.
        assertEquals(DEVELOPMENT, stored.getLastApprovedState());
        assertEquals(LifecycleStatus.INPROGRESS, stored.getLifecycleStatus());
        // The child record and the productionStage property of both artifacts follow the root.
        assertEquals(TESTING, record(ws.get_uuid()).getState());
        assertEquals(TESTING, productionStage(bs.get_uuid()));
        assertEquals(TESTING, productionStage(ws.get_uuid()));
        List<?> visited = governanceApi.getVisitedStages(bs.get_uuid());
        // Two entries, Development and Testing.
        assertEquals(2, visited.size());
    }

    @Test
    public void allowedNextStagesDependOnApprovalAndTransition() {
        GovernanceRecord record = governedService("Allowed", process);
        // Without approval only the ANYTIME transition is open, so only Production is offered.
        assertEquals(stages(PRODUCTION), approvalApi.getAllowedNextStages(record));

        manageApprovalApi.startApproval(record);
        // After the immediate approval, the AFTER_APPROVAL transition to Testing opens as well.
        assertEquals(stages(TESTING, PRODUCTION), approvalApi.getAllowedNextStages(record(record.getArtifactUuid())));

        GovernanceProcess voted = publishProcess("Voted stages", voter("user", "bob", 1));
        GovernanceRecord voting = governedService("Voting", voted);
        manageApprovalApi.startApproval(voting);
        // While bob's vote is outstanding the record is in transition, and the method returns
        // null, not an empty set.
        assertNull(approvalApi.getAllowedNextStages(record(voting.getArtifactUuid())));
    }

    @Test
    public void nextStageRefusesStagesThatDoNotFollow() {
        GovernanceRecord record = governedService("Refused", process);
        // Production needs no approval. It defines no next stages, so the move to Testing below
        // must fail.
        approvalApi.nextStage(record, PRODUCTION);
        LifecycleException e = assertThrows(LifecycleException.class,
                () -> approvalApi.nextStage(record(record.getArtifactUuid()), TESTING));
        assertTrue(e.getMessage(), e.getMessage().contains("cannot move to stage"));
        // The refused move leaves the stage unchanged.
        assertEquals(PRODUCTION, record(record.getArtifactUuid()).getState());

        GovernanceRecord voting = governedService("In transition",
                publishProcess("Voted refusal", voter("user", "bob", 1)));
        manageApprovalApi.startApproval(voting);
        // A tree waiting for votes cannot move at all.
        assertThrows(LifecycleException.class, () -> approvalApi.nextStage(record(voting.getArtifactUuid()), TESTING));
    }

    @Test
    public void nextStageRunsOnRootsOnly() {
        ArtifactBase ws = newArtifact("webServiceArtifact", "Child WS", null);
        ArtifactBase bs = newArtifact("businessServiceArtifact", "Parent", "services", ws.get_uuid());
        // The tree is only governed. Production is an ANYTIME target, so the refusal can only come
        // from addressing the child instead of the root.
        manageGovernanceApi.governArtifact(bs.get_uuid(), process.getId());
        LifecycleException e = assertThrows(LifecycleException.class,
                () -> approvalApi.nextStage(record(ws.get_uuid()), PRODUCTION));
        assertTrue(e.getMessage(), e.getMessage().contains("not the root"));
    }

    @Test
    public void theLastApprovedStageCanAlwaysBeReentered() {
        Uuid uuid = approvedService("Back");
        // Testing defines only Production as a next stage, yet the move back to Development is
        // accepted because Development is the last approved stage.
        approvalApi.nextStage(record(uuid), TESTING);
        approvalApi.nextStage(record(uuid), DEVELOPMENT);
        GovernanceRecord stored = record(uuid);
        assertEquals(DEVELOPMENT, stored.getState());
        // Re-entering the last approved stage counts as approved again, without a new request.
        assertTrue(stored.isStateApproved());
    }

    @Test
    public void anApprovedStageWithAutomaticPromotionMovesOnByItself() {
        GovernanceProcess automatic = newProcess("Automatic");
        // Index 0 is Development, because newProcess adds the states in order. The setting has to
        // be made before publishing.
        automatic.getStates().get(0).setAutomaticPromotionNextState(TESTING);
        publish(automatic);
        GovernanceRecord record = governedService("Automatic", automatic);

        // With no voters the request is approved at once, and the automatic promotion then moves
        // the record on to Testing in the same call.
        manageApprovalApi.startApproval(record);

        GovernanceRecord stored = record(record.getArtifactUuid());
        assertEquals(TESTING, stored.getState());
        assertEquals(DEVELOPMENT, stored.getLastApprovedState());
    }
}
