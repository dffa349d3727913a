package com.hp.systinet.platform.lifecycle.approval;

/**
 * A voter that is a user.
 */
public class ApprovalStateDataRecordUser extends ApprovalStateDataRecord {

    private static final long serialVersionUID = 1L;

    /**
     * A user gives one vote.
     */
    public ApprovalStateDataRecordUser() {
        setRequiredVotes(Integer.valueOf(1));
    }
}
