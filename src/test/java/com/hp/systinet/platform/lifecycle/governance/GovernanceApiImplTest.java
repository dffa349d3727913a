/*
 * Integration tests for reading governance data: trees and flat forests, records, runtime data,
 * lists of governed artifacts, lifecycle status, stage and revision history, and lifecycle
 * details. Each test publishes processes, logs in, creates services and web services, governs and
 * approves them through GovernanceTestBase helpers, and then compares what the read API returns
 * with the steps it took. Some tests switch users to show per-user filtering or to run admin-level
 * stage changes. One test wraps a migration in a TransactionTemplate so that records changed in
 * memory and the migration share one transaction.
 */
package com.hp.systinet.platform.lifecycle.governance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalResponse;
import com.hp.systinet.platform.lifecycle.approval.VotingApi;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalArgumentException;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord.ApprovalStatus;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceProcessHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.NextStateHistoryRecord;
import com.hp.systinet.platform.lifecycle.impl.GovernanceTreeRecord;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.promotion.ApprovalPrivateApi;
import com.hp.systinet.platform.lifecycle.ui_api.HistoryRecordItem;
import com.hp.systinet.platform.lifecycle.ui_api.LifecycleDetail;
import com.hp.systinet.platform.lifecycle.ui_api.StageData;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.repository.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Reading trees, records, runtime data and history (job 13), lifecycle status and stage history
 * (job 14).
 */
public class GovernanceApiImplTest extends GovernanceTestBase {

    /**
     * Used for promotion uuids, approval history and moving to the next stage.
     */
    @Autowired
    private ApprovalPrivateApi approvalApi;

    @Autowired
    private VotingApi votingApi;

    /**
     * Lets one test run a migration inside its own transaction.
     */
    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * Renders each visited stage as "Name STATUS", for example "Development INPROGRESS", so whole
     * histories compare as string lists.
     */
    private static List<String> stages(List<StageData> stageData) {
        List<String> names = new ArrayList<String>();
        for (StageData data : stageData) {
            names.add(data.getStage().getName() + " " + data.getStatus());
        }
        return names;
    }

    /**
     * Takes the first approval entry for the artifact's current promotion; it expects an approval
     * with voting to have started.
     */
    private ApprovalData approvalData(ArtifactBase artifact) {
        return governanceApi.getRuntimeData(artifact.get_uuid(), record(artifact).getPromotionUuid(), ApprovalData.class).get(0);
    }

    @Test
    public void getGovernanceForestBuildsTheTreeOfTheArtifact() {
        GovernanceProcess process = process("businessServiceArtifact", "webServiceArtifact", "endpointArtifact");
        login("alice");
        ArtifactBase endpoint = artifact("endpointArtifact", null);
        ArtifactBase ws1 = webService(endpoint.get_uuid());
        ArtifactBase ws2 = webService();
        // bs aggregates ws2 and ws1, and ws1 aggregates the endpoint, so the tree is three levels
        // deep.
        ArtifactBase bs = service(ws2.get_uuid(), ws1.get_uuid());
        ArtifactBase alone = service();
        ArtifactBase deleted = service();
        repositoryService.deleteArtifact(deleted.get_uuid());
        govern(process, bs);

        List<GovernanceTreeRecord> forest = governanceApi.getGovernanceForest(bs.get_uuid(), true);

        assertEquals(1, forest.size());
        GovernanceTreeRecord root = forest.get(0);
        // The tree list gives each node followed by its subtree, and levels count from 0 at the
        // root, so the endpoint under ws1 is at level 2.
        assertEquals(Arrays.asList(bs.get_uuid(), ws1.get_uuid(), endpoint.get_uuid(), ws2.get_uuid()), root.toUuidList());
        assertEquals(2, root.getSubRecords().get(0).getSubRecords().get(0).getTreeLevelNumber());
        List<GovernanceRecord> flat = governanceApi.getGovernanceFlatForest(bs.get_uuid());
        // The flat forest puts the endpoint at index 3, after both web services, while the tree
        // list has it at index 2.
        assertEquals(endpoint.get_uuid(), flat.get(3).getArtifactUuid());
        // Asked from ws1 with false, the forest starts at ws1 but keeps the level 1 it has in the
        // full tree.
        forest = governanceApi.getGovernanceForest(ws1.get_uuid(), false);
        assertEquals(Arrays.asList(ws1.get_uuid(), endpoint.get_uuid()), forest.get(0).toUuidList());
        assertEquals(1, forest.get(0).getTreeLevelNumber());
        // An ungoverned artifact yields one node whose record has no id, and a deleted artifact
        // yields an empty forest.
        forest = governanceApi.getGovernanceForest(alone.get_uuid(), false);
        assertEquals(alone.get_uuid(), forest.get(0).getArtifactUuid());
        assertNull(forest.get(0).getGovernanceRecord().getId());
        assertTrue(governanceApi.getGovernanceForest(deleted.get_uuid(), false).isEmpty());

        // Records come back in input order, with null for an artifact that has none; a null uuid
        // in the list raises a LifecycleException with the localized message.
        List<GovernanceRecord> records = governanceApi.getGovernanceRecords(Arrays.asList(alone.get_uuid(), bs.get_uuid()));
        assertNull(records.get(0));
        assertEquals(bs.get_uuid(), records.get(1).getArtifactUuid());
        expect(LifecycleException.class, new L10nLifecycle("uuid_list_contains_null").getString(),
                () -> governanceApi.getGovernanceRecords(Arrays.asList(bs.get_uuid(), null)));
    }

    @Test
    public void runtimeDataComesFromTheStageOrThePromotion() {
        // A process with a voter, so starting approval creates approval runtime data instead of
        // finishing at once.
        GovernanceProcess process = publish(withVoter(newProcess("businessServiceArtifact")));
        login("alice");
        ArtifactBase bs = service();
        ArtifactBase alone = service();
        govern(process, bs);

        List<RuntimeData> stageData = governanceApi.getRuntimeData(bs.get_uuid());
        assertFalse(stageData.isEmpty());
        // Filtering by the current stage returns the same entries as the unfiltered call.
        assertEquals(stageData.size(),
                governanceApi.getRuntimeData(bs.get_uuid(), stage("development"), RuntimeData.class).size());
        startApproval(bs);
        Uuid promotion = record(bs).getPromotionUuid();
        List<ApprovalData> promotionData = governanceApi.getRuntimeData(bs.get_uuid(), promotion, ApprovalData.class);
        assertEquals(1, promotionData.size());
        // Once approval starts, every runtime entry of the artifact belongs to the new promotion.
        for (RuntimeData data : governanceApi.getRuntimeData(bs.get_uuid())) {
            assertEquals(promotion, data.getPromotionUuid());
        }
        assertEquals(promotionData.get(0).getId(),
                governanceApi.getRuntimeDataEntity(promotionData.get(0).getBaseUuid(), ApprovalData.class).getId());
        assertFalse(governanceApi.isValidationRunning(Arrays.asList(promotionData.get(0).getId())));
        assertTrue(governanceApi.getRuntimeData(alone.get_uuid()).isEmpty());
        assertEquals(promotion, approvalApi.getCurrentOrLastPromotionUuid(bs.get_uuid()));
        // An artifact never governed has no current or last promotion.
        assertNull(approvalApi.getCurrentOrLastPromotionUuid(alone.get_uuid()));
    }

    @Test
    public void findGovernedArtifactsListsTheRootsWithTheirApprovalState() {
        GovernanceProcess process = process("businessServiceArtifact", "webServiceArtifact");
        GovernanceProcess other = process("businessServiceArtifact");
        login("alice");
        ArtifactBase ws = webService();
        ArtifactBase bs = service(ws.get_uuid());
        ArtifactBase second = service();
        govern(process, bs);
        govern(other, second);
        // other has no voter, so the approval finishes at once and the row for second reads
        // approved.
        startApproval(second);

        List<Map<String, Object>> mine = governanceApi.findMyGovernedArtifacts(new Pagination(0, 10), null, null).getRecords();
        List<Map<String, Object>> ofProcess = governanceApi.findGovernedArtifactsForProcess(new Pagination(0, 10), null,
                null, other.getId()).getRecords();

        // Rows are keyed by their governanceRecordUuid, which holds the artifact uuids compared
        // below; ws is governed only as bs's child and gets no row of its own.
        Map<Object, Map<String, Object>> rows = new HashMap<Object, Map<String, Object>>();
        for (Map<String, Object> row : mine) {
            rows.put(row.get("governanceRecordUuid"), row);
        }
        assertFalse(rows.containsKey(ws.get_uuid()));
        Map<String, Object> row = rows.get(bs.get_uuid());
        assertEquals(bs.getName(), row.get("name"));
        assertEquals(process.getName(), row.get("processName"));
        assertEquals("Development", row.get("stateName"));
        assertEquals(Boolean.FALSE, row.get("approved"));
        assertEquals(Boolean.FALSE, row.get("promotionInProgress"));
        assertEquals(Boolean.TRUE, rows.get(second.get_uuid()).get("approved"));
        assertEquals(1, ofProcess.size());
        assertEquals(second.getName(), ofProcess.get(0).get("name"));
        // Another user governs none of these artifacts and sees an empty page.
        login("dave");
        assertTrue(governanceApi.findMyGovernedArtifacts(new Pagination(0, 10), null, null).getRecords().isEmpty());
    }

    @Test
    public void lifecycleStatusFollowsTheApprovals() {
        GovernanceProcess process = publish(withVoter(newProcess("businessServiceArtifact")));
        GovernanceProcess direct = process("businessServiceArtifact");
        login("alice");
        ArtifactBase inProgress = service();
        ArtifactBase voting = service();
        ArtifactBase approved = service();
        ArtifactBase rejected = service();
        ArtifactBase failed = service();
        ArtifactBase changed = service();
        // Each artifact is driven to a different state: governed only, waiting for a vote, voted
        // down, marked failed, approved directly, and approved and then changed in a new revision.
        govern(process, inProgress, voting, rejected, failed);
        startApproval(voting, rejected, failed);
        govern(direct, approved, changed);
        startApproval(approved, changed);
        repositoryService.setProperty(changed.get_uuid(), "description", "changed");
        manageApprovalApi.approvalFailed(record(failed));
        login("bob");
        ApprovalResponse no = new ApprovalResponse();
        no.setUserName("bob");
        no.setResponse(Boolean.FALSE);
        votingApi.vote(approvalData(rejected), no);
        logout();

        // The trailing random uuid has no record and still reads INPROGRESS, as does the changed
        // artifact.
        List<LifecycleStatus> statuses = governanceApi.getLifecycleArtifactStatus(Arrays.asList(inProgress.get_uuid(),
                voting.get_uuid(), approved.get_uuid(), rejected.get_uuid(), failed.get_uuid(), changed.get_uuid(),
                PropertiesUtil.newUuid()));

        assertEquals(Arrays.asList(LifecycleStatus.INPROGRESS, LifecycleStatus.VOTING, LifecycleStatus.APPROVED,
                LifecycleStatus.REJECTED, LifecycleStatus.FAILED, LifecycleStatus.INPROGRESS, LifecycleStatus.INPROGRESS),
                statuses);
        GovernanceRecord record = record(rejected);
        // With the status cleared, migrate works it out again from history and sets REJECTED on
        // the object.
        record.setLifecycleStatus(null);
        governanceApi.migrate(record);
        assertEquals(LifecycleStatus.REJECTED, record.getLifecycleStatus());
        // a migration works on the records of its own transaction
        new TransactionTemplate(transactionManager).execute(new TransactionCallbackWithoutResult() {
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                // Inside the transaction, both the record and its first history entry are set to
                // INPROGRESS in memory before the migration. Read back afterwards, both show
                // APPROVED.
                GovernanceRecord record = record(approved);
                record.setLifecycleStatus(LifecycleStatus.INPROGRESS);
                List<GovernanceHistoryRecord> history = new ArrayList<GovernanceHistoryRecord>(
                        approvalApi.getAllApprovalHistoryRecords(approved.get_uuid()));
                ((ApprovalHistoryRecord) history.get(0)).setLifecycleStatus(LifecycleStatus.INPROGRESS);
                governanceApi.migrateLFCStatus(record, history);
            }
        });
        assertEquals(LifecycleStatus.APPROVED, record(approved).getLifecycleStatus());
        assertEquals(LifecycleStatus.APPROVED, approvalApi.getAllApprovalHistoryRecords(approved.get_uuid()).get(0).getLifecycleStatus());
    }

    @Test
    public void historyFollowsTheCurrentProcessRun() {
        GovernanceProcess process = process("businessServiceArtifact");
        GovernanceProcess other = process("businessServiceArtifact");
        login("alice");
        ArtifactBase bs = service();
        // Changing a property before governing makes revision 2 the revision current when
        // governance starts.
        repositoryService.setProperty(bs.get_uuid(), "description", "second revision");
        govern(process, bs);
        assertEquals(Arrays.asList("Development INPROGRESS"), stages(governanceApi.getVisitedStages(bs.get_uuid())));
        startApproval(bs);
        approvalApi.nextStage(record(bs), stage("testing"));

        // The process has no voter, so the single approval ends APPROVED, and its promotion is the
        // current or last one.
        List<ApprovalHistoryRecord> approvals = approvalApi.getAllApprovalHistoryRecords(bs.get_uuid());
        assertEquals(1, approvals.size());
        assertEquals(ApprovalStatus.APPROVED, approvals.get(0).getStatus());
        assertEquals(approvals.get(0).getPromotionUuid(), approvalApi.getCurrentOrLastPromotionUuid(bs.get_uuid()));
        // revision 1 ended before governance started; revision 3 (with the production stage) was approved
        List<Pair<ArtifactBase, ApprovalHistoryRecord>> history =
                approvalApi.getApprovalHistory(bs.get_uuid(), ArtifactPartSelector.NO_RELATIONS);
        assertEquals(2, history.size());
        assertEquals(Integer.valueOf(1), history.get(0).getFirst().get_revision());
        assertNull(history.get(0).getSecond());
        assertEquals(Integer.valueOf(3), history.get(1).getFirst().get_revision());
        assertEquals(approvals.get(0).getId(), history.get(1).getSecond().getId());
        // After moving to testing, the current stage is testing and the last approved stage is
        // still development.
        Pair<Category, Category> current = governanceApi.getCurrentAndLastApprovedStageForArtifacts(
                Arrays.asList(bs.get_uuid())).get(bs.get_uuid());
        assertEquals(Arrays.asList(stage("testing"), stage("development")), Arrays.asList(current.getFirst(), current.getSecond()));

        loginAsAdmin();
        // A null process means the stage changes within the same process. Production is then added
        // after the stages already visited.
        manageProcessApi.changeStageOrProcess(bs.get_uuid(), null, stage("production"), false);
        assertEquals(Arrays.asList("Development APPROVED", "Testing INPROGRESS", "Production INPROGRESS"),
                stages(governanceApi.getVisitedStages(bs.get_uuid())));
        // revision 2 was current when governance started, revision 3 until the move to testing
        assertEquals(Arrays.asList("Development INPROGRESS"), stages(governanceApi.getRevisionStages(bs.get_uuid(), 2)));
        assertEquals(Arrays.asList("Development APPROVED", "Testing INPROGRESS"),
                stages(governanceApi.getRevisionStages(bs.get_uuid(), 3)));
        assertTrue(governanceApi.getRevisionStages(bs.get_uuid(), 99).isEmpty());
        // Six history entries in all, the second of which is the approval.
        List<HistoryRecordItem> items = governanceApi.getHistoryRecordItems(bs.get_uuid());
        assertEquals(6, items.size());
        assertEquals(LifecycleStatus.APPROVED, items.get(1).getStatus());

        // Moving to another process restarts the visited stages with only the target stage.
        manageProcessApi.changeStageOrProcess(bs.get_uuid(), other, stage("testing"), false);
        assertEquals(Arrays.asList("Testing INPROGRESS"), stages(governanceApi.getVisitedStages(bs.get_uuid())));
    }

    @Test
    public void lifecycleDetailDescribesTheStageOrTheApproval() {
        GovernanceProcess process = process("businessServiceArtifact");
        login("alice");
        ArtifactBase bs = service();
        govern(process, bs);
        startApproval(bs);

        LifecycleDetail current = governanceApi.getLifecycleDetail(bs.get_uuid());
        assertEquals(LifecycleStatus.APPROVED, current.getStatus());
        for (final GovernanceHistoryRecord history : governanceApi.getHistoryData(bs.get_uuid())) {
            // Process-history entries cannot be shown as a lifecycle detail; the other entries are
            // at the development stage, and next-state entries read INPROGRESS while approval
            // entries read APPROVED.
            if (history instanceof GovernanceProcessHistoryRecord) {
                expect(LifecycleIllegalArgumentException.class,
                        new L10nLifecycle("lifecycle.getLifecycleHistoryDetail.cast.exception").getString(),
                        () -> governanceApi.getLifecycleDetail(history.getId()));
            } else {
                LifecycleDetail detail = governanceApi.getLifecycleDetail(history.getId());
                assertEquals(stage("development"), detail.getStage());
                assertEquals(history instanceof NextStateHistoryRecord ? LifecycleStatus.INPROGRESS
                        : LifecycleStatus.APPROVED, detail.getStatus());
            }
        }
        GovernanceRecord record = record(bs);
        // A saved record with no lifecycle status makes getLifecycleDetail raise a
        // LifecycleException.
        record.setLifecycleStatus(null);
        manageGovernanceApi.saveOrUpdateGovernanceRecord(record);
        expect(LifecycleException.class, new L10nLifecycle("lifecycle.getLifecycleHistoryDetail.lifecycleStatus").getString(),
                () -> governanceApi.getLifecycleDetail(bs.get_uuid()));
    }
}
