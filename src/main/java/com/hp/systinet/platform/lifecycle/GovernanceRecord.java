package com.hp.systinet.platform.lifecycle;

import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord.ApprovalStatus;
import com.hp.systinet.platform.lifecycle.impl.GovernanceTreeNode;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.security.auth.SecurityContext;

import java.io.Serializable;
import java.util.Date;

/**
 * The governance state of one artifact: its process, its stage, its place in a governance tree,
 * and the promotion it is in. The row is kept when governance ends, so the last approved values
 * survive a change of process.
 */
public class GovernanceRecord implements GovernanceTreeNode, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The valid-to date of a history record that is still valid (9999-12-31T23:59:59.999Z).
     */
    public static final Date MAX_DATE = new Date(253402300799999L);

    private Long id;
    private Integer version;
    private Long processId;
    private String requestedBy;
    private Uuid artifactUuid;
    private Uuid rootArtifactUuid;
    private Uuid parentArtifactUuid;
    private Uuid promotionUuid;
    private Category state;
    private Category lastApprovedState;
    private Category selectedNextState;
    private Date lastApprovalDate;
    private Date promotionStarted;
    private Date nextStateStarted;
    private Boolean inTransition = Boolean.FALSE;
    private Boolean defaultGovernance = Boolean.FALSE;
    private boolean startRollback;
    private Integer lastApprovedRevision = Integer.valueOf(0);
    private Integer promotedRevision;
    private LifecycleStatus lifecycleStatus = LifecycleStatus.INPROGRESS;
    private String approvalDescription;

    /**
     * True when the artifact is governed by a process.
     */
    public boolean isGoverned() {
        return processId != null;
    }

    /**
     * True when the artifact may be put under governance, i.e. it is not governed yet.
     */
    public boolean isGovernable() {
        return !isGoverned();
    }

    /**
     * True for the root of a governance tree.
     */
    public boolean isRoot() {
        return artifactUuid != null && artifactUuid.equals(rootArtifactUuid);
    }

    /**
     * True when the current stage is the last approved one.
     */
    public boolean isStateApproved() {
        return state != null && state.equals(lastApprovedState);
    }

    /**
     * Puts the record into a promotion (or a rollback) started now by the current user.
     *
     * @param promoted the artifact as promoted; its revision is the one to be approved
     * @param date start of the promotion
     * @param promotionUuid identifier shared by all records of the promoted tree
     * @param rollback true for a rollback of the last approval
     */
    public void startPromotion(ArtifactBase promoted, Date date, Uuid promotionUuid, boolean rollback) {
        setInTransition(Boolean.TRUE);
        setPromotionUuid(promotionUuid);
        setPromotionStarted(date);
        setRequestedBy(SecurityContext.current().getName());
        setStartRollback(rollback);
        if (promoted != null) {
            setPromotedRevision(promoted.get_revision());
        }
        setLifecycleStatus(LifecycleStatus.VOTING);
    }

    /**
     * Ends the promotion successfully. Outside a rollback the current stage and the promoted
     * revision become the approved ones; a rollback leaves the approved values to its caller.
     *
     * @return the history record of the approval, not saved yet
     */
    public ApprovalHistoryRecord promote(Date approvalDate, Uuid processUuid) {
        ApprovalHistoryRecord historyRecord = createApprovalHistoryRecord(approvalDate, processUuid);
        if (getStartRollback()) {
            historyRecord.setStatus(ApprovalStatus.ROLLEDBACK);
            setLifecycleStatus(LifecycleStatus.INPROGRESS);
        } else {
            historyRecord.setStatus(ApprovalStatus.APPROVED);
            setLastApprovedState(getState());
            setLastApprovalDate(approvalDate);
            if (getPromotedRevision() != null) {
                setLastApprovedRevision(getPromotedRevision());
            }
            setLifecycleStatus(LifecycleStatus.APPROVED);
        }
        historyRecord.setLifecycleStatus(getLifecycleStatus());
        stopPromotion();
        return historyRecord;
    }

    /**
     * Ends the promotion as rejected or failed.
     *
     * @return the history record of the failure, not saved yet
     */
    public ApprovalHistoryRecord promotionFailed(Date failureDate, Uuid processUuid) {
        ApprovalHistoryRecord historyRecord = createApprovalHistoryRecord(failureDate, processUuid);
        historyRecord.setStatus(getStartRollback() ? ApprovalStatus.ROLLBACK_REJECTED : ApprovalStatus.REJECTED);
        setLifecycleStatus(LifecycleStatus.REJECTED);
        historyRecord.setLifecycleStatus(getLifecycleStatus());
        stopPromotion();
        return historyRecord;
    }

    /**
     * Ends the promotion as cancelled by the given user.
     *
     * @return the history record of the cancellation, not saved yet
     */
    public ApprovalHistoryRecord promotionCancelled(Date cancellationDate, String cancelledBy, Uuid processUuid) {
        ApprovalHistoryRecord historyRecord = createApprovalHistoryRecord(cancellationDate, processUuid);
        historyRecord.setStatus(getStartRollback() ? ApprovalStatus.ROLLBACK_CANCELLED : ApprovalStatus.CANCELLED);
        historyRecord.setCancelledBy(cancelledBy);
        setLifecycleStatus(LifecycleStatus.INPROGRESS);
        historyRecord.setLifecycleStatus(getLifecycleStatus());
        stopPromotion();
        return historyRecord;
    }

    /**
     * Records a change of process or stage made by an administrator.
     *
     * @return the MANAGED history record, not saved yet
     */
    public ApprovalHistoryRecord manage(Date managementDate, Uuid processUuid) {
        ApprovalHistoryRecord historyRecord = createApprovalHistoryRecord(managementDate, processUuid);
        historyRecord.setApprovalStarted(managementDate);
        historyRecord.setRequestedBy(SecurityContext.current().getName());
        historyRecord.setStatus(ApprovalStatus.MANAGED);
        historyRecord.setLifecycleStatus(LifecycleStatus.INPROGRESS);
        return historyRecord;
    }

    /**
     * Creates an approval history record of the current promotion finished at the given date,
     * valid from that date on.
     */
    public ApprovalHistoryRecord createApprovalHistoryRecord(Date finishedDate, Uuid processUuid) {
        ApprovalHistoryRecord historyRecord = new ApprovalHistoryRecord();
        historyRecord.setArtifactUuid(getArtifactUuid());
        historyRecord.setRootArtifactUuid(getRootArtifactUuid());
        historyRecord.setParentArtifactUuid(getParentArtifactUuid());
        historyRecord.setProcessUuid(processUuid);
        historyRecord.setPromotionUuid(getPromotionUuid());
        historyRecord.setApprovalStarted(getPromotionStarted());
        historyRecord.setApprovalFinished(finishedDate);
        historyRecord.setApprovedState(getState());
        historyRecord.setApprovedRevision(getPromotedRevision());
        historyRecord.setRequestedBy(getRequestedBy());
        historyRecord.setValidFrom(finishedDate);
        historyRecord.setValidTo(MAX_DATE);
        return historyRecord;
    }

    /**
     * Moves the record to the given stage, entered at the given date.
     */
    public void changeNextState(Category nextState, Date date) {
        if (nextState == null || !nextState.equals(getState())) {
            setLifecycleStatus(LifecycleStatus.INPROGRESS);
        }
        setState(nextState);
        setNextStateStarted(date);
    }

    /**
     * Ends governance: the process, the stage and any promotion are cleared. The last approved
     * values and the default-governance flag stay.
     */
    public void endGovernance() {
        setProcessId(null);
        setState(null);
        setSelectedNextState(null);
        setNextStateStarted(null);
        setStartRollback(false);
        stopPromotion();
    }

    /**
     * Leaves the promotion: the record is no longer in transition and has no promotion.
     */
    public void stopPromotion() {
        setInTransition(Boolean.FALSE);
        setPromotionUuid(null);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public String getRequestedBy() {
        return requestedBy;
    }

    public void setRequestedBy(String requestedBy) {
        this.requestedBy = requestedBy;
    }

    public Uuid getArtifactUuid() {
        return artifactUuid;
    }

    public void setArtifactUuid(Uuid artifactUuid) {
        this.artifactUuid = artifactUuid;
    }

    public Uuid getRootArtifactUuid() {
        return rootArtifactUuid;
    }

    public void setRootArtifactUuid(Uuid rootArtifactUuid) {
        this.rootArtifactUuid = rootArtifactUuid;
    }

    public Uuid getParentArtifactUuid() {
        return parentArtifactUuid;
    }

    public void setParentArtifactUuid(Uuid parentArtifactUuid) {
        this.parentArtifactUuid = parentArtifactUuid;
    }

    public Uuid getPromotionUuid() {
        return promotionUuid;
    }

    public void setPromotionUuid(Uuid promotionUuid) {
        this.promotionUuid = promotionUuid;
    }

    public Category getState() {
        return state;
    }

    public void setState(Category state) {
        this.state = state;
    }

    public Category getLastApprovedState() {
        return lastApprovedState;
    }

    public void setLastApprovedState(Category lastApprovedState) {
        this.lastApprovedState = lastApprovedState;
    }

    public Category getSelectedNextState() {
        return selectedNextState;
    }

    public void setSelectedNextState(Category selectedNextState) {
        this.selectedNextState = selectedNextState;
    }

    public Date getLastApprovalDate() {
        return lastApprovalDate;
    }

    public void setLastApprovalDate(Date lastApprovalDate) {
        this.lastApprovalDate = lastApprovalDate;
    }

    public Date getPromotionStarted() {
        return promotionStarted;
    }

    public void setPromotionStarted(Date promotionStarted) {
        this.promotionStarted = promotionStarted;
    }

    public Date getNextStateStarted() {
        return nextStateStarted;
    }

    public void setNextStateStarted(Date nextStateStarted) {
        this.nextStateStarted = nextStateStarted;
    }

    /**
     * Never null: false unless a promotion runs.
     */
    public Boolean getInTransition() {
        return inTransition;
    }

    public void setInTransition(Boolean inTransition) {
        this.inTransition = inTransition == null ? Boolean.FALSE : inTransition;
    }

    /**
     * Never null: true when the artifact was governed by its default process.
     */
    public Boolean getDefaultGovernance() {
        return defaultGovernance;
    }

    public void setDefaultGovernance(Boolean defaultGovernance) {
        this.defaultGovernance = defaultGovernance == null ? Boolean.FALSE : defaultGovernance;
    }

    /**
     * True while the running promotion is a rollback.
     */
    public boolean getStartRollback() {
        return startRollback;
    }

    /**
     * Same as {@link #getStartRollback()}.
     */
    public boolean isStartRollback() {
        return startRollback;
    }

    public void setStartRollback(boolean startRollback) {
        this.startRollback = startRollback;
    }

    /**
     * The last approved revision of the artifact; 0 when none was approved.
     */
    public Integer getLastApprovedRevision() {
        return lastApprovedRevision;
    }

    public void setLastApprovedRevision(Integer lastApprovedRevision) {
        this.lastApprovedRevision = lastApprovedRevision == null ? Integer.valueOf(0) : lastApprovedRevision;
    }

    public Integer getPromotedRevision() {
        return promotedRevision;
    }

    public void setPromotedRevision(Integer promotedRevision) {
        this.promotedRevision = promotedRevision;
    }

    public LifecycleStatus getLifecycleStatus() {
        return lifecycleStatus;
    }

    public void setLifecycleStatus(LifecycleStatus lifecycleStatus) {
        this.lifecycleStatus = lifecycleStatus;
    }

    /**
     * The description given to the running approval, or null.
     */
    public String getApprovalDescription() {
        return approvalDescription;
    }

    private void setApprovalDescription(String approvalDescription) {
        this.approvalDescription = approvalDescription;
    }

    @Override
    public String toString() {
        return "GovernanceRecord[" + artifactUuid + ", " + state + "]";
    }
}
