/*
 * Holds the context of one message behind MessageContext. Every getter returns what the
 * constructor received. The runtime-property methods read and write the given map itself, not a
 * copy, so when one map is passed to the contexts of all messages of a notification, a value put
 * while building one message is seen by the later ones.
 */
package com.hp.systinet.pushnotification.impl;

import com.hp.systinet.notification.email.MailAddress;
import com.hp.systinet.pushnotification.api.MessageContext;
import com.hp.systinet.pushnotification.api.resolver.recipient.MailRecipient;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The context of one message; the runtime properties are shared by all messages of a
 * notification.
 */
class MessageContextImpl implements MessageContext {

    private final Object dataObject;
    /**
     * Stored by reference; the caller owns this map and decides whether contexts share it.
     */
    private final Map<String, Object> runtimeProperties;
    private final Date notificationCreatedDate;
    private final Locale locale;
    private final MailAddress currentRecipient;
    /**
     * Held with a wildcard type so that recipients of any data type can be passed in;
     * getResolvedRecipients casts to the element type the caller asks for.
     */
    private final Set<? extends MailRecipient<?>> resolvedRecipients;

    MessageContextImpl(Object dataObject, Map<String, Object> runtimeProperties, Date notificationCreatedDate,
                       Locale locale, MailAddress currentRecipient, Set<? extends MailRecipient<?>> resolvedRecipients) {
        this.dataObject = dataObject;
        this.runtimeProperties = runtimeProperties;
        this.notificationCreatedDate = notificationCreatedDate;
        this.locale = locale;
        this.currentRecipient = currentRecipient;
        this.resolvedRecipients = resolvedRecipients;
    }

    public Object getDataObject() {
        return dataObject;
    }

    public boolean containsRuntimeProperty(String key) {
        return runtimeProperties.containsKey(key);
    }

    public Object getRuntimeProperty(String key) {
        return runtimeProperties.get(key);
    }

    public void putRuntimeProperty(String key, Object value) {
        runtimeProperties.put(key, value);
    }

    public Date getNotificationCreatedDate() {
        return notificationCreatedDate;
    }

    public Locale getLocale() {
        return locale;
    }

    public MailAddress getCurrentRecipient() {
        return currentRecipient;
    }

    @SuppressWarnings("unchecked")
    public <T> Set<MailRecipient<T>> getResolvedRecipients() {
        // Unchecked cast: nothing checks that T matches the recipients' data type, so a mismatch
        // shows up only later, as a ClassCastException where an element's data is used.
        return (Set<MailRecipient<T>>) resolvedRecipients;
    }
}
