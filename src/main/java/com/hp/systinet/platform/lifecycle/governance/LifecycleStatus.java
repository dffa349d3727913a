package com.hp.systinet.platform.lifecycle.governance;

/**
 * Status of an artifact's lifecycle in its stage. The first three constants are the final
 * outcomes of an approval; code relies on this order (ordinal below 3 means finished).
 */
public enum LifecycleStatus {
    /** The stage was approved. */
    APPROVED,
    /** The approval request was rejected by the approvers. */
    REJECTED,
    /** The approval request failed (for example a policy validation failed). */
    FAILED,
    /** The artifact works in its stage; no approval is pending. */
    INPROGRESS,
    /** An approval request is pending. */
    VOTING
}
