package com.hp.systinet.platform.lifecycle.eventing;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;

/**
 * A bean notified of lifecycle events. The {@link LifecycleEventListenerManager} calls it for the
 * event types named by its {@link LifecycleEventListenerDescriptor}.
 */
public interface LifecycleEventListener {

    /**
     * Handles the event for the given governance record.
     */
    public void onEvent(LifecycleEventType eventType, GovernanceRecord governanceRecord);
}
