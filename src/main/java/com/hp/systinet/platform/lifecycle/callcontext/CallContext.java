package com.hp.systinet.platform.lifecycle.callcontext;

/**
 * Values that travel with the current call (thread) through the lifecycle services, such as the
 * flags that switch notifications off or keep automatic actions in the caller's transaction.
 */
public interface CallContext {

    /**
     * Returns the value stored under key for the current call, or null.
     */
    public Object get(String key);

    /**
     * Stores value under key for the current call; returns the previous value or null.
     */
    public Object put(String key, Object value);

    /**
     * Removes the value stored under key for the current call; returns it or null.
     */
    public Object remove(String key);
}
