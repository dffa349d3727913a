package com.hp.systinet.platform.lifecycle.approval;

import java.util.Set;

/**
 * The votes given for a role voter of an approval.
 */
public class RoleVotingStatus {

    private final ApprovalStateDataRecord votingSchema;
    private final Set<ApprovalResponse> votes;
    private final Boolean approvalGranted;

    public RoleVotingStatus(ApprovalStateDataRecord votingSchema, Set<ApprovalResponse> votes, Boolean approvalGranted) {
        this.votingSchema = votingSchema;
        this.votes = votes;
        this.approvalGranted = approvalGranted;
    }

    /**
     * The voter.
     */
    public ApprovalStateDataRecord getVotingSchema() {
        return votingSchema;
    }

    /**
     * The positive and negative responses given for the role.
     */
    public Set<ApprovalResponse> getVotes() {
        return votes;
    }

    /**
     * True when the role gave its required positive votes.
     */
    public Boolean getApprovalGranted() {
        return approvalGranted;
    }
}
