package com.hp.systinet.platform.lifecycle.eventing;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;

/**
 * Dispatches lifecycle events to the listener beans of the context.
 */
public interface LifecycleEventListenerManager {

    /**
     * Calls every listener whose descriptor names eventType.
     */
    public void callEventListeners(LifecycleEventType eventType, GovernanceRecord governanceRecord);
}
