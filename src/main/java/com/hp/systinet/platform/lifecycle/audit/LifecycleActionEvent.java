package com.hp.systinet.platform.lifecycle.audit;

import com.hp.systinet.audit.EventBaseDescriptor;

/**
 * Audit events of automatic actions.
 */
public enum LifecycleActionEvent {
    /** An automatic action ran. */
    START;

    private static final EventBaseDescriptor DESCRIPTOR = new EventBaseDescriptor("lifecycle.action");

    /**
     * The audit category of these events.
     */
    public static EventBaseDescriptor getBaseDescriptor() {
        return DESCRIPTOR;
    }
}
