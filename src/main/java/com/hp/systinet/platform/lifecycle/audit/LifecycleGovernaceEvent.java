package com.hp.systinet.platform.lifecycle.audit;

import com.hp.systinet.audit.EventBaseDescriptor;

/**
 * Audit events of the governance of artifacts.
 */
public enum LifecycleGovernaceEvent {
    /** An artifact was put under governance. */
    GOVERN,
    /** An artifact was taken out of governance. */
    UNGOVERN;

    private static final EventBaseDescriptor DESCRIPTOR = new EventBaseDescriptor("lifecycle.governance");

    /**
     * The audit category of these events.
     */
    public static EventBaseDescriptor getBaseDescriptor() {
        return DESCRIPTOR;
    }
}
