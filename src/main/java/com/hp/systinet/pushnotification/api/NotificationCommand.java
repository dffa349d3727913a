package com.hp.systinet.pushnotification.api;

/**
 * A request to send a notification: the data it is about and the descriptor that says how.
 */
public class NotificationCommand<T> {

    private final T data;
    private final NotificationDescriptor<T> notificationDescriptor;

    public NotificationCommand(T data, NotificationDescriptor<T> notificationDescriptor) {
        this.data = data;
        this.notificationDescriptor = notificationDescriptor;
    }

    public T getData() {
        return data;
    }

    public NotificationDescriptor<T> getNotificationDescriptor() {
        return notificationDescriptor;
    }
}
