/*
 * Wraps a GovernanceRecord in a subclass whose state is fixed at construction and then read-only
 * through this type's API. The constructor copies each field of the original through the
 * superclass setters. Every lifecycle operation and every setter overridden here throws
 * UnsupportedOperationException. The getters for UUIDs, dates and categories are overridden to
 * return a new object on each call, so callers cannot change the stored values through what they
 * receive. The remaining getters are inherited and return the stored values directly.
 */
package com.hp.systinet.platform.lifecycle.governance.domain;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.util.PropertiesUtil;

import java.util.Date;

/**
 * Unmodifiable GovernanceRecord
 */
public class UnmodifiableGovernanceRecord extends GovernanceRecord {

    /**
     * Creates the unmodifiable governance record.
     * @param original original record which will be unmodifiable
     */
    public UnmodifiableGovernanceRecord(GovernanceRecord original) {
        // The copy must call super setters, because this class's own setters throw; a plain
        // setArtifactUuid call here would fail with UnsupportedOperationException during
        // construction. The fields receive the original's own object references, so the overridden
        // getters below hand out copies instead of these shared objects.
        super.setArtifactUuid(original.getArtifactUuid());
        super.setDefaultGovernance(original.getDefaultGovernance());
        super.setId(original.getId());
        super.setInTransition(original.getInTransition());
        super.setLastApprovalDate(original.getLastApprovalDate());
        super.setLastApprovedRevision(original.getLastApprovedRevision());
        super.setLastApprovedState(original.getLastApprovedState());
        super.setNextStateStarted(original.getNextStateStarted());
        super.setParentArtifactUuid(original.getParentArtifactUuid());
        super.setProcessId(original.getProcessId());
        super.setPromotedRevision(original.getPromotedRevision());
        super.setPromotionStarted(original.getPromotionStarted());
        super.setPromotionUuid(original.getPromotionUuid());
        super.setRequestedBy(original.getRequestedBy());
        super.setRootArtifactUuid(original.getRootArtifactUuid());
        super.setSelectedNextState(original.getSelectedNextState());
        super.setStartRollback(original.getStartRollback());
        super.setState(original.getState());
    }

    /**
     * Lifecycle operations that would change the record (promotion, state changes, ending
     * governance, management) all throw, so a caller holding this type cannot advance the
     * lifecycle through it.
     */
    public void startPromotion(ArtifactBase promoted, Date date, Uuid promotionUuid, boolean rollback) {
        throw new UnsupportedOperationException();
    }

    public ApprovalHistoryRecord promote(Date approvalDate, Uuid processUuid) {
        throw new UnsupportedOperationException();
    }

    public ApprovalHistoryRecord promotionFailed(Date failureDate, Uuid processUuid) {
        throw new UnsupportedOperationException();
    }

    public ApprovalHistoryRecord promotionCancelled(Date cancellationDate, String cancelledBy, Uuid processUuid) {
        throw new UnsupportedOperationException();
    }

    public void changeNextState(Category nextState, Date date) {
        throw new UnsupportedOperationException();
    }

    public void endGovernance() {
        throw new UnsupportedOperationException();
    }

    public ApprovalHistoryRecord manage(Date managementDate, Uuid processUuid) {
        throw new UnsupportedOperationException();
    }

    public void stopPromotion() {
        throw new UnsupportedOperationException();
    }

    /**
     * Each inherited setter is overridden to throw. Any new setter added to GovernanceRecord stays
     * writable here until it is overridden the same way.
     */
    public void setArtifactUuid(Uuid artifactUuid) {
        throw new UnsupportedOperationException();
    }

    public void setDefaultGovernance(Boolean defaultGovernance) {
        throw new UnsupportedOperationException();
    }

    public void setId(Long id) {
        throw new UnsupportedOperationException();
    }

    public void setInTransition(Boolean inTransition) {
        throw new UnsupportedOperationException();
    }

    public void setLastApprovalDate(Date lastApprovalDate) {
        throw new UnsupportedOperationException();
    }

    public void setLastApprovedRevision(Integer lastApprovedRevision) {
        throw new UnsupportedOperationException();
    }

    public void setLastApprovedState(Category lastApprovedState) {
        throw new UnsupportedOperationException();
    }

    public void setNextStateStarted(Date nextStateStarted) {
        throw new UnsupportedOperationException();
    }

    public void setParentArtifactUuid(Uuid parentArtifactUuid) {
        throw new UnsupportedOperationException();
    }

    public void setProcessId(Long processId) {
        throw new UnsupportedOperationException();
    }

    public void setPromotedRevision(Integer promotedRevision) {
        throw new UnsupportedOperationException();
    }

    public void setPromotionStarted(Date promotionStarted) {
        throw new UnsupportedOperationException();
    }

    public void setPromotionUuid(Uuid promotionUuid) {
        throw new UnsupportedOperationException();
    }

    public void setRequestedBy(String requestedBy) {
        throw new UnsupportedOperationException();
    }

    public void setRootArtifactUuid(Uuid rootArtifactUuid) {
        throw new UnsupportedOperationException();
    }

    public void setSelectedNextState(Category selectedNextState) {
        throw new UnsupportedOperationException();
    }

    public void setStartRollback(boolean startRollback) {
        throw new UnsupportedOperationException();
    }

    public void setState(Category state) {
        throw new UnsupportedOperationException();
    }

    /**
     * Version is blocked like the other fields, but the constructor does not copy it, so the
     * superclass keeps whatever default it starts with.
     */
    public void setVersion(Integer version) {
        throw new UnsupportedOperationException();
    }

    /**
     * Building a history record is refused as well, since it belongs to the mutating lifecycle
     * flow.
     */
    public ApprovalHistoryRecord createApprovalHistoryRecord(Date finishedDate, Uuid processUuid) {
        throw new UnsupportedOperationException();
    }

    // =========================================================================
    // NOTE: Override all getters for purpose immutability
    // =========================================================================
    public Uuid getArtifactUuid() {
        // A null UUID stays null. Otherwise a new Uuid is parsed from the string form, so the
        // caller never receives the stored instance.
        if (super.getArtifactUuid() != null){
            return PropertiesUtil.toUuid(super.getArtifactUuid().toString());
        }
        return null;
    }

   
    /**
     * Returns a new Date built from the stored millisecond value, because Date is mutable. A
     * caller's setTime on the result leaves the record unchanged.
     */
    public Date getLastApprovalDate() {
        if (super.getLastApprovalDate() != null){
            return new Date(super.getLastApprovalDate().getTime());
        }
        return null;
    }

    public Category getLastApprovedState() {
        if (super.getLastApprovedState() != null){
            // Rebuilds the Category from its taxonomy URI, name and value. Changes made to the
            // returned object do not reach the stored state.
            return new Category(super.getLastApprovedState().getTaxonomyURI(),super.getLastApprovedState().getName(), super.getLastApprovedState().getVal());
            
        }
        return null;
    }

   
    public Date getNextStateStarted() {
        if (super.getNextStateStarted() != null){
            return new Date(super.getNextStateStarted().getTime());
        }
        return null;
    }

    /**
     * Same copy-on-read approach as getArtifactUuid, with null passed through.
     */
    public Uuid getParentArtifactUuid() {
        if (super.getParentArtifactUuid() != null){
        return PropertiesUtil.toUuid(super.getParentArtifactUuid().toString());
        }
        return null;
    }

   
    /**
     * Same defensive Date copy as getLastApprovalDate.
     */
    public Date getPromotionStarted() {
        if (super.getPromotionStarted() != null){
            return new Date(super.getPromotionStarted().getTime());
        }
        return null;
    }

    /**
     * Same copy-on-read approach as getArtifactUuid, with null passed through.
     */
    public Uuid getPromotionUuid() {
        if (super.getPromotionUuid() != null){
        return PropertiesUtil.toUuid(super.getPromotionUuid().toString());
        }
        return null;
    }

    /**
     * Same copy-on-read approach as getArtifactUuid, with null passed through.
     */
    public Uuid getRootArtifactUuid() {
    	if (super.getRootArtifactUuid() != null){
        return PropertiesUtil.toUuid(super.getRootArtifactUuid().toString());
    	}
    	return null;
    }

    /**
     * Same Category rebuild as getLastApprovedState.
     */
    public Category getSelectedNextState() {
        if (super.getSelectedNextState() != null){
            return new Category(super.getSelectedNextState().getTaxonomyURI(),super.getSelectedNextState().getName(),  super.getSelectedNextState().getVal());
        }
        return null;
    }

    
    /**
     * Same Category rebuild as getLastApprovedState.
     */
    public Category getState() {
        if (super.getState() != null){
            return new Category(super.getState().getTaxonomyURI(),super.getState().getName(),  super.getState().getVal());
    	}
    	return null;
    }
}
