package com.hp.systinet.platform.lifecycle.approval;

/**
 * The vote of a user voter of an approval.
 */
public class UserVotingStatus {

    private final ApprovalStateDataRecord votingSchema;
    private final ApprovalResponse vote;

    public UserVotingStatus(ApprovalStateDataRecord votingSchema, ApprovalResponse vote) {
        this.votingSchema = votingSchema;
        this.vote = vote;
    }

    /**
     * The voter.
     */
    public ApprovalStateDataRecord getVotingSchema() {
        return votingSchema;
    }

    /**
     * The user's response, or null when the user has not voted.
     */
    public ApprovalResponse getVote() {
        return vote;
    }
}
