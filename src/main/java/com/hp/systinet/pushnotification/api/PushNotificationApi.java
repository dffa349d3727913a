package com.hp.systinet.pushnotification.api;

import com.hp.systinet.pushnotification.api.dao.NotificationKey;

import java.io.Reader;

/**
 * Sends mail notifications made from notification definitions (beans found by id), now or
 * delayed.
 */
public interface PushNotificationApi {

    /**
     * Creates a descriptor from the definition with the given id, with its subject and sender.
     * @param data the data the notification will be about
     * @param useDefinitionRecipients whether the definition's recipient resolvers add recipients
     * @throws IllegalArgumentException when no definition has this id
     */
    <T> NotificationDescriptor<T> createDescriptor(String definitionId, T data, boolean useDefinitionRecipients);

    /**
     * Resolves the recipients and sends one mail to each of them now.
     */
    <T> void sendNotification(NotificationCommand<T> command);

    /**
     * As {@link #sendNotification(NotificationCommand)}; with afterCommit the messages are built
     * now but handed to the mail server only once the current transaction commits (at once when
     * there is none).
     */
    <T> void sendNotification(NotificationCommand<T> command, boolean afterCommit);

    /**
     * Stores the notification to be sent when the delay has passed, replacing a pending one with
     * the same key. The data is stored through the descriptor's serializer.
     */
    <T> void sendDelayedNotification(NotificationCommand<T> command, Long delayMillis, NotificationKey key);

    /**
     * Drops the pending notification with the key; does nothing when there is none.
     */
    void cancelDelayedNotification(NotificationKey key);

    /**
     * Sends the delayed notifications that are due and removes them; one that fails stays for
     * the next run. Called by a job or a test.
     * @return the number sent
     */
    int sendDueNotifications();

    /**
     * Reads a descriptor written by {@link #toXml(NotificationDescriptor)}.
     */
    <T> NotificationDescriptor<T> fromXml(Reader reader);

    /**
     * Writes the descriptor as XML (without its serializer).
     */
    String toXml(NotificationDescriptor<?> descriptor);
}
