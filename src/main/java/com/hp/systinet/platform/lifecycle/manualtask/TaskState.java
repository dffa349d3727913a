package com.hp.systinet.platform.lifecycle.manualtask;

/**
 * Filter of manual tasks by their completion.
 */
public enum TaskState {
    /** Every task. */
    ALL,
    /** Tasks not completed yet. */
    PENDING,
    /** Completed tasks. */
    COMPLETED
}
