package com.hp.systinet.platform.lifecycle.history;

import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.platform.lifecycle.impl.GovernanceTreeNode;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.Date;

/**
 * The outcome of one promotion (or rollback, or administrative change) of an artifact, valid
 * from its end until the next outcome.
 */
public class ApprovalHistoryRecord extends GovernanceHistoryRecord implements GovernanceTreeNode {

    private static final long serialVersionUID = 1L;

    /**
     * How a promotion ended.
     */
    public enum ApprovalStatus {
        /** The promotion was approved. */
        APPROVED,
        /** The promotion was rejected or failed. */
        REJECTED,
        /** The promotion was cancelled. */
        CANCELLED,
        /** An administrator changed the process or the stage. */
        MANAGED,
        /** The last approval was rolled back. */
        ROLLEDBACK,
        /** The rollback was rejected or failed. */
        ROLLBACK_REJECTED,
        /** The rollback was cancelled. */
        ROLLBACK_CANCELLED,
        /** The outcome is not known. */
        UNKNOWN
    }

    private Date approvalStarted;
    private Date approvalFinished;
    private Integer approvedRevision;
    private Category approvedState;
    private Uuid promotionUuid;
    private String cancelledBy;
    private String requestedBy;
    private ApprovalStatus status;
    private LifecycleStatus lifecycleStatus;
    private boolean rolledback;

    public Date getApprovalStarted() {
        return approvalStarted;
    }

    public void setApprovalStarted(Date approvalStarted) {
        this.approvalStarted = approvalStarted;
    }

    public Date getApprovalFinished() {
        return approvalFinished;
    }

    public void setApprovalFinished(Date approvalFinished) {
        this.approvalFinished = approvalFinished;
    }

    public Integer getApprovedRevision() {
        return approvedRevision;
    }

    public void setApprovedRevision(Integer approvedRevision) {
        this.approvedRevision = approvedRevision;
    }

    /**
     * The stage the promotion was about.
     */
    public Category getApprovedState() {
        return approvedState;
    }

    public void setApprovedState(Category approvedState) {
        this.approvedState = approvedState;
    }

    public Uuid getPromotionUuid() {
        return promotionUuid;
    }

    public void setPromotionUuid(Uuid promotionUuid) {
        this.promotionUuid = promotionUuid;
    }

    public String getCancelledBy() {
        return cancelledBy;
    }

    public void setCancelledBy(String cancelledBy) {
        this.cancelledBy = cancelledBy;
    }

    public String getRequestedBy() {
        return requestedBy;
    }

    public void setRequestedBy(String requestedBy) {
        this.requestedBy = requestedBy;
    }

    public ApprovalStatus getStatus() {
        return status;
    }

    public void setStatus(ApprovalStatus status) {
        this.status = status;
    }

    public LifecycleStatus getLifecycleStatus() {
        return lifecycleStatus;
    }

    public void setLifecycleStatus(LifecycleStatus lifecycleStatus) {
        this.lifecycleStatus = lifecycleStatus;
    }

    /**
     * True when a later rollback undid this approval.
     */
    public boolean isRolledback() {
        return rolledback;
    }

    public void setRolledback(boolean rolledback) {
        this.rolledback = rolledback;
    }
}
