/*
 * Mutable bean holding one artifact's lifecycle status snapshot for push notification templates:
 * stage name, formatted status text, stage status caption, stage start date, approval requester
 * and approval start date, plus five status flags.
 * LifecycleStatusPropertyResolver.createLifecycleStatus fills it in a fixed order. That resolver
 * clears every flag and then sets at most one of them to true from the governance status, so
 * readers can treat the flags as mutually exclusive.
 */
package com.hp.systinet.platform.lifecycle.pushnotification.lifecyclestatus;

import java.util.Date;

public class LifecycleStatus {
	/**
	 * Localized text of the automatic action event; the resolver sets it only when the message
	 * context carries an event, so otherwise it stays null.
	 */
	private String automaticActionEventDescription;
	private String stageName;
	private String operationName;
	/**
	 * Localized message built from the stage name and the stage status caption, so it can only be
	 * correct once both of those are set.
	 */
	private String lifecycleStatus;
	/**
	 * Localized caption matching whichever flag is set; null when no flag is set.
	 */
	private String stageStatus;
	private Date stageStartDate;

    //approvals
    private String approvalRequestedBy;
    private Date approvalStartDate;

    /**
     * All five flags default to false; a bean with no flag set means the governance status matched
     * none of the known values.
     */
    private boolean isInProgress = false;
	private boolean isVoting = false;
	private boolean isFailed = false;
	private boolean isRejected = false;
	private boolean isApproved = false;

	public String getAutomaticActionEventDescription() {
		return automaticActionEventDescription;
	}
	public void setAutomaticActionEventDescription(String automaticActionEventDescription) {
		this.automaticActionEventDescription = automaticActionEventDescription;
	}
	public String getStageName() {
		return stageName;
	}
	public void setStageName(String stageName) {
		this.stageName = stageName;
	}
	public String getOperationName() {
		return operationName;
	}
	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}
	public String getLifecycleStatus() {
		return lifecycleStatus;
	}
	public void setLifecycleStatus(String lifecycleStatus) {
		this.lifecycleStatus = lifecycleStatus;
	}
	public String getStageStatus() {
		return stageStatus;
	}
	public void setStageStatus(String stageStatus) {
		this.stageStatus = stageStatus;
	}
	public Date getStageStartDate() {
		return stageStartDate;
	}
	public void setStageStartDate(Date stageStartDate) {
		this.stageStartDate = stageStartDate;
	}
	public boolean isInProgress() {
		return isInProgress;
	}
	public void setInProgress(boolean isInProgress) {
		this.isInProgress = isInProgress;
	}
	public boolean isVoting() {
		return isVoting;
	}
	public void setVoting(boolean isVoting) {
		this.isVoting = isVoting;
	}
	public boolean isFailed() {
		return isFailed;
	}
	public void setFailed(boolean isFailed) {
		this.isFailed = isFailed;
	}
	public boolean isRejected() {
		return isRejected;
	}
	public void setRejected(boolean isRejected) {
		this.isRejected = isRejected;
	}
	public boolean isApproved() {
		return isApproved;
	}
	public void setApproved(boolean isApproved) {
		this.isApproved = isApproved;
	}

    public String getApprovalRequestedBy() {
        return approvalRequestedBy;
    }

    public void setApprovalRequestedBy(String approvalRequestedBy) {
        this.approvalRequestedBy = approvalRequestedBy;
    }

    public Date getApprovalStartDate() {
        return approvalStartDate;
    }

    public void setApprovalStartDate(Date approvalStartDate) {
        this.approvalStartDate = approvalStartDate;
    }
}
