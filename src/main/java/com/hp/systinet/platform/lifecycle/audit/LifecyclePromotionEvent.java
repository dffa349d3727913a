package com.hp.systinet.platform.lifecycle.audit;

import com.hp.systinet.audit.EventBaseDescriptor;

/**
 * Audit events of promotions (approval requests).
 */
public enum LifecyclePromotionEvent {
    /** A promotion was requested. */
    PROMOTION_START,
    /** An approver approved a request. */
    REQUEST_APPROVED,
    /** An approver denied a request. */
    REQUEST_DENIED;

    private static final EventBaseDescriptor DESCRIPTOR = new EventBaseDescriptor("lifecycle.promotion");

    /**
     * The audit category of these events.
     */
    public static EventBaseDescriptor getBaseDescriptor() {
        return DESCRIPTOR;
    }
}
