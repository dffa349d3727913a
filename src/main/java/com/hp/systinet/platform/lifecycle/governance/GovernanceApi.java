package com.hp.systinet.platform.lifecycle.governance;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.impl.GovernanceTreeRecord;
import com.hp.systinet.platform.lifecycle.ui_api.HistoryRecordItem;
import com.hp.systinet.platform.lifecycle.ui_api.LifecycleDetail;
import com.hp.systinet.platform.lifecycle.ui_api.StageData;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads and keeps the governance of artifacts: governance records and trees, runtime data of the
 * current stage or promotion, history, stages visited and the lifecycle stages taxonomy.
 */
public interface GovernanceApi {

    /**
     * Runtime data of the artifact: those of the running promotion when in transition, otherwise
     * those of the current stage; empty when the artifact is not governed.
     */
    public List<RuntimeData> getRuntimeData(Uuid artifactUuid);

    /**
     * Runtime data of the given class that the artifact has for the given stage.
     */
    public <T extends RuntimeData> List<T> getRuntimeData(Uuid artifactUuid, Category state, Class<T> clazz);

    /**
     * Runtime data of the given class that the artifact has for the given promotion.
     */
    public <T extends RuntimeData> List<T> getRuntimeData(Uuid artifactUuid, Uuid promotionUuid, Class<T> clazz);

    /**
     * Every runtime datum of the artifact, of any stage or promotion.
     */
    public List<RuntimeData> getAllRuntimeData(Uuid artifactUuid);

    /**
     * The runtime datum of the given class with the given base uuid, or null.
     */
    public <T extends RuntimeData> T getRuntimeDataEntity(Uuid baseUuid, Class<T> clazz);

    /**
     * Depth-first search of the forest; the tree record of the artifact or null.
     */
    public GovernanceTreeRecord findArtifactInForest(List<GovernanceTreeRecord> forest, Uuid artifactUuid);

    /**
     * The governance tree the artifact belongs to, read as administrator, optionally with children
     * sorted by name. Empty when the artifact does not exist; a single placeholder root when it is
     * not governed.
     */
    public List<GovernanceTreeRecord> getGovernanceForest(Uuid artifactUuid, boolean sort);

    /**
     * The governance tree as it was when the approval finished, rooted at the recorded root when
     * wholeTree, otherwise at the approval's artifact.
     */
    public List<GovernanceTreeRecord> getGovernanceForest(ApprovalHistoryRecord approvalHistoryRecord, boolean wholeTree, boolean sort);

    /**
     * The records of the artifact's tree in breadth-first order.
     */
    public List<GovernanceTreeRecord> getGovernanceTreeFlatForest(Uuid rootArtifactUuid);

    /**
     * The governance records of the artifact's tree in breadth-first order.
     */
    public List<GovernanceRecord> getGovernanceFlatForest(Uuid rootArtifactUuid);

    /**
     * The governance record of the artifact, or null.
     */
    public GovernanceRecord getGovernanceRecord(Uuid artifactUuid);

    /**
     * The governance records of the tree with the given root.
     */
    public Set<GovernanceRecord> getGovernanceRecordsForTreeByRoot(Uuid rootArtifactUuid);

    /**
     * The governance records of the tree the artifact belongs to.
     */
    public Set<GovernanceRecord> getGovernanceRecordsForTreeByArtifact(Uuid artifactUuid);

    /**
     * The artifacts of the tree with the given root.
     */
    public Set<Uuid> getArtifactUuidsForTree(Uuid rootArtifactUuid);

    /**
     * The governance records of the artifacts.
     *
     * @throws LifecycleException when the list contains null
     */
    public List<GovernanceRecord> getGovernanceRecords(List<Uuid> uuidList) throws LifecycleException;

    /**
     * Saves the runtime datum.
     */
    public void saveOrUpdateGovernanceData(RuntimeData governanceData);

    /**
     * The whole governance history of the artifact; empty when it has no governance record.
     */
    public List<GovernanceHistoryRecord> getHistoryData(Uuid artifactUuid);

    /**
     * The history record with the given base uuid, or null.
     */
    public GovernanceHistoryRecord getHistoryDataEntity(Uuid baseUuid);

    /**
     * True if a policy validation runs for any of the validation runtime data with the given ids.
     */
    public boolean isValidationRunning(List<Long> ids);

    /**
     * Moves the governed child under the governed parent; false when they are in different trees.
     */
    public boolean changeParent(Uuid child, Uuid parent);

    /**
     * Current and last approved stage of each governed artifact of the list.
     */
    public Map<Uuid, Pair<Category, Category>> getCurrentAndLastApprovedStageForArtifacts(List<Uuid> artifactUuidList);

    /**
     * Governed artifacts the caller can see, as maps of their displayed values.
     */
    public PaginatedResult<Map<String, Object>> findMyGovernedArtifacts(Pagination pagination, Order order, HibernateQueryFilter hibernateQueryFilter);

    /**
     * Governed artifacts that use the given process, as maps of their displayed values.
     */
    public PaginatedResult<Map<String, Object>> findGovernedArtifactsForProcess(Pagination pagination, Order order, HibernateQueryFilter hibernateQueryFilter, Long processId);

    /**
     * The stages the artifact went through in its current process, with their outcome.
     */
    public List<StageData> getVisitedStages(Uuid artifactUuid);

    /**
     * The stages the artifact went through up to the given revision (all when null).
     */
    public List<StageData> getRevisionStages(Uuid artifactUuid, Integer revision);

    /**
     * Detail of the stage described by the history record: status, approval, tasks and policies.
     */
    public LifecycleDetail getLifecycleDetail(Long historyRecordId);

    /**
     * Detail of the artifact's current stage: status, approval, tasks and policies.
     */
    public LifecycleDetail getLifecycleDetail(Uuid artifactUuid);

    /**
     * The history of the artifact's current process as displayable items.
     */
    public List<HistoryRecordItem> getHistoryRecordItems(Uuid artifactUuid);

    /**
     * Computes the lifecycle status of an approval history record from its approval status.
     */
    public void migrate(ApprovalHistoryRecord ahr);

    /**
     * Recomputes the lifecycle status of the governance record.
     */
    public void migrate(GovernanceRecord gr);

    /**
     * Recomputes the statuses still at INPROGRESS of the record and its history.
     */
    public void migrateLFCStatus(GovernanceRecord gr, List<GovernanceHistoryRecord> ghrs);

    /**
     * Adds a stage of the given name to the lifecycle stages taxonomy and returns its category.
     */
    public Category addLifecycleStage(String stageName);

    /**
     * The lifecycle stage with the given category value, or null.
     */
    public Category getLifecycleStage(String stageCategoryValue);

    /**
     * The record's running promotion, else the promotion of its last approval; null if none.
     */
    public Uuid getCurrentPromotionUuid(GovernanceRecord gr);
}
