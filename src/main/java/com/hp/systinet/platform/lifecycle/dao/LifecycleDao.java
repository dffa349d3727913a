/*
 * Declares the data access used by the lifecycle code: saving, looking up and removing governance
 * records, runtime data, approval responses and history records, mostly keyed by artifact UUID or
 * by a root record that stands for a tree of artifacts. Several methods reach the Hibernate
 * session directly through lock with a Hibernate LockMode, flush, evict and clear, so callers
 * share that session's state across calls. Listing methods take Pagination, Order and
 * HibernateQueryFilter and return rows as maps of column name to value. Typed lookups take a Class
 * token, so one method serves each RuntimeData or GovernanceHistoryRecord subclass.
 */
package com.hp.systinet.platform.lifecycle.dao;

import com.hp.systinet.annotation.NotNull;
import com.hp.systinet.annotation.Nullable;
import com.hp.systinet.lang.Pair;
import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalResponse;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.LockMode;

public interface LifecycleDao {

    void saveOrUpdateGovernanceRecord(GovernanceRecord governanceRecord);

    /**
     * The UUID is annotated NotNull; the list overload further down looks up several artifacts in
     * one call.
     */
    GovernanceRecord getGovernanceRecord(@NotNull Uuid artifactUuid);

    void saveOrUpdateGovernanceData(RuntimeData governanceData);

    void saveOrUpdateApprovalResponse(ApprovalResponse approvalResponse);

    void saveOrUpdateGovernanceHistoryRecord(GovernanceHistoryRecord gHistoryRecord);

    /**
     * Takes a root UUID, whereas getGovernanceRecordsForTree below takes an artifact UUID; both
     * return lists of records.
     */
    List<GovernanceRecord> getGovernanceRecords(Uuid rootUuid);

    List<GovernanceRecord> getGovernanceRecordsForTree(Uuid artifactUuid);

    /**
     * Adds a Date bound to the root UUID, so the result depends on when approval finished as well
     * as on the tree.
     */
    List<ApprovalHistoryRecord> getApprovalHistoryDataForTree(Uuid rootArtifactUuid, Date approvalFinished);

    <T extends RuntimeData> List<T>  getRuntimeData(Uuid artifactUuid, Category stage, Class<T> dataClass);

    <T extends RuntimeData> List<T> getRuntimeData(Uuid artifactUuid, Uuid promotionUuid, Class<T> dataClass);

    <T extends RuntimeData> List<T> getRuntimeData(Uuid artifactUuid, Uuid promotionUuid, Class<T> dataClass, boolean taskValidations);

    /**
     * This and the next three lookups start from the root GovernanceRecord object rather than a
     * UUID and return untyped RuntimeData.
     */
    List<RuntimeData> getBreakingPromotionStart(GovernanceRecord rootRecord);

    List<RuntimeData> getStageData(GovernanceRecord rootRecord);

    List<RuntimeData> getBreakingPromotion(GovernanceRecord rootRecord);

    List<RuntimeData> getHistoricalFailedValidationRuntimeData(GovernanceRecord rootRecord);

    List<GovernanceRecord> getRelatedGoverned(Uuid artifactUuid);

    /**
     * Takes Hibernate's LockMode, so the caller chooses the lock level in Hibernate's terms.
     */
    void lock(Object object, LockMode lockMode);

    void flush();

    List<GovernanceRecord> findRelation(GovernanceRecord relatedRecord, Uuid relatedToArtifactUuid);

    GovernanceRecord getRecordAndCheckConcurrency(GovernanceRecord governanceRecord);

    void removeRuntimeData(RuntimeData governanceData);

    /**
     * CreateNextStateRecordEvent calls this with a NextStateHistoryRecord whose validTo is already
     * GovernanceRecord.MAX_DATE.
     */
    void finishAndSaveHistoryRecord(GovernanceHistoryRecord newRecord);

    /**
     * Selects history by artifact and concrete record class, and takes the end date to apply from
     * the caller.
     */
    void finishLastHistoryRecord(Uuid artifactUuid, Class<? extends GovernanceHistoryRecord> recordClass,  Date validTo);

    void removeGovernanceRecord(Uuid uuid);

    List<GovernanceRecord> getAllGovernanceRecords();

    List<RuntimeData> getAllRuntimeData(Uuid artifactUuid);

    <T extends GovernanceHistoryRecord> List<T> getHistoryData(Uuid artifactUuid, boolean finished, Class<T> clazz, String orderProperty, boolean asc);

    /**
     * The argument is an artifact path, unlike the overloads that take a UUID, a numeric id or a
     * list of UUIDs.
     */
    GovernanceRecord getGovernanceRecord(String path);

    /**
     * Looks a record up by the local id of its artifact, unlike getGovernanceRecordById, which
     * takes the record's own id.
     */
    GovernanceRecord getGovernanceRecord(Long artifactLocalId);

    <T extends RuntimeData> T getRuntimeData(Uuid artifactUuid, Class<T> dataClass);
    
    <T extends RuntimeData> T getRuntimeData(Long id, Class<T> dataClass);

    <T extends RuntimeData> List<T> getRuntimeData(List<Long> ids, Class<T> dataClass);

    <T extends GovernanceHistoryRecord> T getHistoryData(Uuid artifactUuid, Class<T> dataClass);

    /**
     * Takes the governance record's own id, not the artifact local id used by the Long overload of
     * getGovernanceRecord.
     */
    GovernanceRecord getGovernanceRecordById(Long governanceRecordId);

    /**
     * Batch lookup whose result maps each UUID to its artifact, so callers read the map rather
     * than relying on order.
     */
    Map<Uuid, ArtifactBase> getArtifactBase(Collection<Uuid> artifactUuids);

    /**
     * This and clearHibernateSession act on the session, one object or all of it, not on stored
     * data.
     */
    void evictEntityFromHibernateSession(Object object);

    void clearHibernateSession();

    ArtifactType getArtifactType(Uuid artifactUuid);

    /**
     * This and userNamesValueHQL return HQL text for callers to splice into queries, given a
     * property name or a parameter label.
     */
    String userNamesColumnHQL(String propertyName);

    String userNamesValueHQL(String userUuidLabel);

    <T extends GovernanceHistoryRecord> T getHistoryData(Long id, Class<T> dataClass);
    
    /**
     * This and the two methods after it page, sort and filter in one call;
     * findGovernedArtifactsForProcess also takes a process id.
     */
    PaginatedResult<Map<String,Object>> findMyGovernedArtifacts(final Pagination pagination, final Order order, final HibernateQueryFilter filter);

    PaginatedResult<Map<String,Object>> findGovernedArtifactsForProcess(final Pagination pagination, final Order order, final HibernateQueryFilter filter, final Long id);

    PaginatedResult<Map<String,Object>> findGovernanceProcesses(final Pagination pagination, final Order order, final HibernateQueryFilter filter);

    boolean isArtifactGoverned(Uuid artifactUuid);

    List<GovernanceRecord> getGovernanceRecord(List<Uuid> artifactUuidList);

    ApprovalHistoryRecord getApprovalHistoryRecord(Uuid artifactUuid, Uuid approvalUuid);

    /**
     * The single-UUID and list overloads both filter by an ApprovalStatus value.
     */
    ApprovalHistoryRecord getLastApprovalHistoryData(Uuid  artifactUuid, ApprovalHistoryRecord.ApprovalStatus aStatus);

    List<ApprovalHistoryRecord> getLastApprovalHistoryData(List<Uuid>  artifactUuidList, ApprovalHistoryRecord.ApprovalStatus aStatus);

    ApprovalHistoryRecord getRollbackTargetStage(Uuid  artifactUuid, Category stage);

    /**
     * Each artifact UUID maps to a pair of stage categories.
     */
    Map<Uuid, Pair<Category, Category>> getCurrentAndLastApprovedStageForArtifacts(List<Uuid> artifactUuidList);

    /**
     * Persists a new governance record and its history record through one call.
     */
    void saveHistoryAndGovernanceRecord(GovernanceRecord newGovernanceRecord, GovernanceHistoryRecord newRecord);

    List<Uuid> getArtifactsChildren(Uuid artifactUuid);

    Uuid getPromotionUuid(Uuid artifactUuid);

    List<GovernanceState> findAffectedStates(String taxonomyId);

    List<GovernanceProcess> findAffectedProcessRequirements(String taxonomyId);

    /**
     * maxResults is a plain int bound on how many records the result holds.
     */
    List<ApprovalHistoryRecord> getApprovalHistoryRecords(String userName, Date endingDate, int maxResults);
    
    <T extends GovernanceHistoryRecord> T getValidHistoryRecord(Uuid artifactUuid, Date asOf, Class<T> dataClass);

    /**
     * Takes a record and returns a record, so callers work with the returned instance.
     */
    GovernanceRecord getAndLockRootGovernanceRecord(GovernanceRecord gr);

    /**
     * In the typed overload below, the artifact UUID and class must not be null and the promotion
     * UUID may be null. Both overloads key their result by UUID.
     */
    Map<Uuid, Set<RuntimeData>> getRuntimeDataForGovernanceTree(Uuid artifactUuid, Uuid promotionUuid);

    <T extends RuntimeData> Map<Uuid, Set<T>> getRuntimeDataForGovernanceTree(@NotNull Uuid artifactUuid, @Nullable Uuid promotionUuid, @NotNull Class<T> runtimeDataClass);
    
    /**
     * Returns a Set, so each UUID in the tree appears at most once.
     */
    Set<Uuid> getArtifactUuidsForTree(Uuid rootUuid);

    /**
     * This, treeChangedSinceLastApprove and its Set overload ask a similar question; the Set
     * overload answers with a List of UUIDs.
     */
    boolean hasTreeChangedSinceLastApprove(Uuid artifactUuid);

    boolean treeChangedSinceLastApprove(Uuid artifactUuid);

    List<Uuid> treeChangedSinceLastApprove(Set<Uuid> artifactUuids);

    /**
     * Returns a boxed Boolean, unlike isArtifactGoverned; unboxing a null result would throw
     * NullPointerException.
     */
    Boolean isArtifactLocked(Uuid artifactUuid);

    List<ApprovalHistoryRecord> getApprovedOrRollbackedHistoryRecords(Uuid artifactUuid);
    
    /**
     * Declared to return the base GovernanceHistoryRecord type, so callers needing
     * ApprovalHistoryRecord fields must cast.
     */
    GovernanceHistoryRecord loadApprovalHistoryRecord(Long id);

    List<ApprovalHistoryRecord> getAllApprovalHistoryRecords(Uuid artifactUuid, Category stage);

    /**
     * Selects by artifact UUID and an int revision number.
     */
    ApprovalHistoryRecord getLastRevisionHistory(Uuid artifactUuid, int revision);

}
