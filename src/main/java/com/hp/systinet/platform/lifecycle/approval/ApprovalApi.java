package com.hp.systinet.platform.lifecycle.approval;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactPartSelector;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads approvals (promotions) of governed artifacts and moves governed trees to their next stage.
 */
public interface ApprovalApi {

    /**
     * True if an approval can start on the root record: it is not in transition, the caller may
     * manage its governance and no runtime datum blocks the start.
     */
    public boolean canStartApproval(GovernanceRecord rootGovernanceRecord);

    /**
     * The approval history records of the artifact, ordered by the start of the approval.
     */
    public List<ApprovalHistoryRecord> getAllApprovalHistoryRecords(Uuid artifactUuid);

    /**
     * The approval history records of the artifact made in the given stage.
     */
    public List<ApprovalHistoryRecord> getAllApprovalHistoryRecords(Uuid artifactUuid, Category state);

    /**
     * Each revision of the artifact paired with its approvals; a revision made while the artifact
     * was not governed is paired with null.
     */
    public List<Pair<ArtifactBase, ApprovalHistoryRecord>> getApprovalHistory(Uuid artifactUuid,
            ArtifactPartSelector artifactPartSelector);

    /**
     * The last approval history record of the artifact, or null.
     */
    public ApprovalHistoryRecord getLastApprovalHistoryRecord(Uuid artifactUuid);

    /**
     * Moves the tree of the root record to the next stage: leaving-stage actions, the stage change,
     * the next-stage event, new runtime data, then entering-stage actions.
     *
     * @throws com.hp.systinet.platform.lifecycle.exceptions.LifecycleException when the record is
     *         not a root or the stage is not an allowed next stage
     */
    public void nextStage(GovernanceRecord rootRecord, Category nextState);

    /**
     * The stages the record may move to next; null while in transition.
     */
    public Set<Category> getAllowedNextStages(GovernanceRecord record);

    /**
     * Runtime data of the given class the artifact has for the given promotion.
     */
    public <T extends RuntimeData> List<T> getApprovalData(Uuid artifactUuid, Uuid promotionUuid, Class<T> clazz);

    /**
     * The history record of the given class with the given id, or null.
     */
    public <T extends GovernanceHistoryRecord> T getHistoryData(Long id, Class<T> clazz);

    /**
     * The approval history record of the artifact for the given promotion, or null.
     */
    public ApprovalHistoryRecord getApprovalHistoryRecord(Uuid artifactUuid, Uuid promotionUuid);

    /**
     * The latest approvals (of tree roots) requested by the user that started by endingDate, at
     * most maxResults, newest first.
     */
    public List<ApprovalHistoryRecord> getApprovalHistoryRecords(String userName, Date endingDate, int maxResults);

    /**
     * Runtime data of each member of the tree for the given promotion.
     */
    public Map<Uuid, Set<RuntimeData>> getRuntimeDataForGovernanceTree(Uuid rootArtifactUuid, Uuid promotionUuid);

    /**
     * True if the caller may cancel the record's running approval; a rollback cannot be cancelled.
     */
    public boolean canCancelApprovalRequest(GovernanceRecord governanceRecord);
}
