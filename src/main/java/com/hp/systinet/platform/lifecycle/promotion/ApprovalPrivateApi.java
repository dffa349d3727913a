/*
 * Declares the lifecycle approval operations that sit beside ApprovalApi and act on a root
 * GovernanceRecord, its promotion Uuids, runtime data and history records. ManageApprovalApiImpl
 * uses this interface in three ways. It calls createAndSavePromotionData on each record of a tree
 * that has been started, and then promoteInternal on the root. It returns promoteInternal's
 * boolean from approve. It calls cancelPromotionInternal only after locking the root record.
 */
package com.hp.systinet.platform.lifecycle.promotion;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalApi;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.List;

public interface ApprovalPrivateApi extends ApprovalApi {
    Category getRollbackStage(GovernanceRecord rootGovernanceRecord);

    boolean canStartRollback(GovernanceRecord rootGovernanceRecord);

    boolean promoteInternal(GovernanceRecord rootGovernanceRecord);

    boolean isRuntimeDataRequired(GovernanceRecord rootGovernanceRecord, Class<? extends RuntimeData> runtimeDataClass);

    boolean canPromote(GovernanceRecord rootGovernanceRecord);

    void createAndSavePromotionData(GovernanceRecord governanceRecord);

    void updateStateRelatedRuntimeDataWithPromotionUuid(Uuid uuid, Category currentState, Uuid newPromotionUuid);

    void cancelPromotionInternal(GovernanceRecord rootGovernanceRecord);

    Uuid getCurrentOrLastPromotionUuid(Uuid rootArtifactUuid);

    <T extends GovernanceHistoryRecord> List<T> getHistoryData(Uuid artifactUuid, boolean lastOnly, Class<T> clazz);

    List<RuntimeData> getHistoricalFailedValidationRuntimeData(GovernanceRecord governanceRecord);
}
