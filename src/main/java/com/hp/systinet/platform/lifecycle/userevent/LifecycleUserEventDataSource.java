package com.hp.systinet.platform.lifecycle.userevent;

/**
 * The activity feed of lifecycle user events.
 */
public interface LifecycleUserEventDataSource {
}
