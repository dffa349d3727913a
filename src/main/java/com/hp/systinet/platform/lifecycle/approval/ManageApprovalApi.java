package com.hp.systinet.platform.lifecycle.approval;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;

/**
 * Starts, approves, fails and cancels approvals (promotions) of governed trees. Each call works on
 * the locked root of the record's tree.
 */
public interface ManageApprovalApi {

    /**
     * Cancels the running approval of the record's tree.
     *
     * @throws com.hp.systinet.platform.lifecycle.exceptions.LifecycleIllegalAccessException when
     *         the caller may not manage the artifact's governance
     */
    public void cancelApproval(GovernanceRecord governanceRecord);

    /**
     * Ends the running approval of the record's tree as failed: runs the failure actions, writes
     * the history and fires the failure events. Does nothing when no approval runs.
     */
    public void approvalFailed(GovernanceRecord governanceRecord);

    /**
     * Starts a rollback of the root's tree to its last approved stage.
     */
    public void startRollback(GovernanceRecord rootGovernanceRecord);

    /**
     * Starts an approval of the root's tree: validates the request (audited), starts the promotion
     * on every member, runs the start actions, fires the start events and approves at once when
     * nothing blocks it.
     *
     * @throws com.hp.systinet.platform.lifecycle.exceptions.LifecycleException when the record is
     *         missing, not governed, not a root or its requirements are not met
     */
    public void startApproval(GovernanceRecord rootGovernanceRecord);

    /**
     * Finishes the running approval of the record's tree when nothing blocks it.
     *
     * @return true if the tree was promoted
     */
    public boolean approve(GovernanceRecord governanceRecord);
}
