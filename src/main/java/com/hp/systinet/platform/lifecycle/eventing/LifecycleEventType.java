package com.hp.systinet.platform.lifecycle.eventing;

/**
 * Lifecycle events delivered to the {@link LifecycleEventListener} beans.
 */
public enum LifecycleEventType {
    /** The artifact (tree) entered a new stage. */
    NEXT_STAGE_SELECTED,
    /** A promotion (approval request) started. */
    PROMOTION_STARTED,
    /** The policies of a running promotion were validated (fired by the policy manager). */
    PROMOTION_POLICIES_VALIDATED,
    /** A promotion was approved and finished. */
    PROMOTION_FINISHED,
    /** A promotion was cancelled. */
    PROMOTION_CANCELLED,
    /** A promotion failed or was rejected. */
    PROMOTION_FAILED,
    /** A rollback to the last approved stage started. */
    ROLLBACK_STARTED,
    /** A rollback was approved and finished. */
    ROLLBACK_FINISHED,
    /** A rollback was cancelled. */
    ROLLBACK_CANCELLED,
    /** A rollback failed or was rejected. */
    ROLLBACK_FAILED
}
