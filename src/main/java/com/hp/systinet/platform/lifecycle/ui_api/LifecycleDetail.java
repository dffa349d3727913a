package com.hp.systinet.platform.lifecycle.ui_api;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskData;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * What an artifact has to do in a stage: the status, the approval with its voters, the manual
 * tasks and the policy validations.
 */
public class LifecycleDetail {

    private final LifecycleStatus status;
    private final Category stage;
    private final Date stageStartDate;
    private final boolean historic;
    private final String approvalRequestedBy;
    private final Date approvalStartDate;
    private ApprovalData approverRuntimeData;
    private final List<ManualTaskData> taskRuntimeData = new ArrayList<ManualTaskData>();
    private final List<ValidationRuntimeData> policyRuntimeData = new ArrayList<ValidationRuntimeData>();
    private Set<PolicyInfo> policyInfoSet;

    /**
     * Detail of a stage as the approval recorded it.
     */
    public LifecycleDetail(LifecycleStatus status, Category stage, Date stageStartDate,
            ApprovalHistoryRecord approval, boolean historic) {
        this(status, stage, stageStartDate, historic, approval.getRequestedBy(), approval.getApprovalStarted());
    }

    /**
     * Detail of a stage with no approval.
     */
    public LifecycleDetail(LifecycleStatus status, Category stage, Date stageStartDate, boolean historic) {
        this(status, stage, stageStartDate, historic, null, null);
    }

    /**
     * Detail of the current stage of the record, with its running or last approval request.
     */
    public LifecycleDetail(LifecycleStatus status, Category stage, GovernanceRecord record) {
        this(status, stage, record.getNextStateStarted(), false, record.getRequestedBy(), record.getPromotionStarted());
    }

    /**
     * Detail of the current stage, which the last approval approved.
     */
    public LifecycleDetail(LifecycleStatus status, Date stageStartDate, ApprovalHistoryRecord approval) {
        this(status, approval.getApprovedState(), stageStartDate, false, approval.getRequestedBy(),
                approval.getApprovalStarted());
    }

    private LifecycleDetail(LifecycleStatus status, Category stage, Date stageStartDate, boolean historic,
            String approvalRequestedBy, Date approvalStartDate) {
        this.status = status;
        this.stage = stage;
        this.stageStartDate = stageStartDate;
        this.historic = historic;
        this.approvalRequestedBy = approvalRequestedBy;
        this.approvalStartDate = approvalStartDate;
    }

    /** The lifecycle status in the stage. */
    public LifecycleStatus getStatus() {
        return status;
    }

    /** The stage. */
    public Category getStage() {
        return stage;
    }

    /** When the artifact entered the stage. */
    public Date getStageStartDate() {
        return stageStartDate;
    }

    /** True for a stage the artifact has left. */
    public boolean isHistoric() {
        return historic;
    }

    /** Who requested the approval, or null. */
    public String getApprovalRequestedBy() {
        return approvalRequestedBy;
    }

    /** When the approval started, or null. */
    public Date getApprovalStartDate() {
        return approvalStartDate;
    }

    /** The approval data with voters and votes, or null. */
    public ApprovalData getApproverRuntimeData() {
        return approverRuntimeData;
    }

    /** Sets the approval data. */
    public void setApproverRuntimeData(ApprovalData approverRuntimeData) {
        this.approverRuntimeData = approverRuntimeData;
    }

    /** The manual tasks (a mutable list). */
    public List<ManualTaskData> getTaskRuntimeData() {
        return taskRuntimeData;
    }

    /** The policy validations (a mutable list). */
    public List<ValidationRuntimeData> getPolicyRuntimeData() {
        return policyRuntimeData;
    }

    /** The policies validated in the tree, or null. */
    public Set<PolicyInfo> getPolicyInfoSet() {
        return policyInfoSet;
    }

    /** Sets the policies validated in the tree. */
    public void setPolicyInfoSet(Set<PolicyInfo> policyInfoSet) {
        this.policyInfoSet = policyInfoSet;
    }
}
