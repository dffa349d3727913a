package com.hp.systinet.pushnotification.api;

/**
 * Turns the data of a delayed notification into a string to be stored, and back when it is sent.
 * Implementations are beans, found by their class when the notification is sent.
 */
public interface NotificationDataSerializer<T> {

    /**
     * Returns the stored form of the data.
     */
    String serialize(T data);

    /**
     * Rebuilds the data from its stored form.
     */
    T deserialize(String value);
}
