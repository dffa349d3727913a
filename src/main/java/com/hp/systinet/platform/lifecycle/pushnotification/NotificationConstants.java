/*
 * Keys of the message-context runtime properties that carry the automatic action event and the
 * lifecycle date.
 */
package com.hp.systinet.platform.lifecycle.pushnotification;

public final class NotificationConstants {
    
    public static final String AUTOMATIC_ACTION_EVENT_KEY = "scLifecycle.automaticActionEvent";

    public static final String LIFECYCLE_DATE = "scLifecycle.lifecycleDate";
}
