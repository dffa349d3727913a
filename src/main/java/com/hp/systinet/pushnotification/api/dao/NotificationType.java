package com.hp.systinet.pushnotification.api.dao;

/**
 * The kind of a delayed notification; with the unique id it forms the notification's key.
 */
public enum NotificationType {
    LIFECYCLE
}
