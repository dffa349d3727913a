package com.hp.systinet.platform.lifecycle.audit;

import com.hp.systinet.audit.EventBaseDescriptor;

/**
 * Audit events of governance processes.
 */
public enum LifecycleProcessEvent {
    /** A process was created. */
    CREATE,
    /** A process was updated. */
    UPDATE,
    /** A process was deleted. */
    DELETE;

    private static final EventBaseDescriptor DESCRIPTOR = new EventBaseDescriptor("lifecycle.process");

    /**
     * The audit category of these events.
     */
    public static EventBaseDescriptor getBaseDescriptor() {
        return DESCRIPTOR;
    }
}
