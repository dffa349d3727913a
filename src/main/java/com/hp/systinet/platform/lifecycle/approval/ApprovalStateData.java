package com.hp.systinet.platform.lifecycle.approval;

import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;

import java.util.HashSet;
import java.util.Set;

/**
 * The approval a stage asks for when an artifact is promoted out of it: its voters and the total
 * of their required votes.
 */
public class ApprovalStateData extends StateDefinitionData {

    private static final long serialVersionUID = 1L;

    private Integer requiredVotes;
    private Set<ApprovalStateDataRecord> voters = new HashSet<ApprovalStateDataRecord>();

    /**
     * The voters approve the whole tree: only its root gets the approval data.
     */
    public ApprovalStateData() {
        setOnlyForPrimaryRoot(Boolean.TRUE);
    }

    /**
     * Approvals are made when a promotion starts.
     */
    public boolean isPromotionData() {
        return true;
    }

    protected RuntimeData newRuntimeData() {
        return new ApprovalData();
    }

    protected StateDefinitionData copy() {
        ApprovalStateData copy = (ApprovalStateData) super.copy();
        copy.voters = ApprovalData.cloneVoters(voters);
        return copy;
    }

    public Integer getRequiredVotes() {
        return requiredVotes;
    }

    public void setRequiredVotes(Integer requiredVotes) {
        this.requiredVotes = requiredVotes;
    }

    /**
     * The voters (mutable).
     */
    public Set<ApprovalStateDataRecord> getVoters() {
        return voters;
    }

    public void setVoters(Set<ApprovalStateDataRecord> voters) {
        this.voters = voters;
    }
}
