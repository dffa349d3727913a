package com.hp.systinet.pushnotification.api;

import com.hp.systinet.notification.email.MailAddress;
import com.hp.systinet.pushnotification.api.resolver.recipient.MailRecipient;

import java.util.Date;
import java.util.Locale;
import java.util.Set;

/**
 * What the resolvers see while one message of a notification is built: the data, the current
 * recipient, all resolved recipients, and runtime properties shared by all messages of the
 * notification (seeded with the descriptor's message properties).
 */
public interface MessageContext {

    /**
     * The data the notification is about.
     */
    Object getDataObject();

    boolean containsRuntimeProperty(String key);

    Object getRuntimeProperty(String key);

    void putRuntimeProperty(String key, Object value);

    /**
     * When the notification was created; for a delayed one, when it was queued.
     */
    Date getNotificationCreatedDate();

    Locale getLocale();

    /**
     * The recipient this message is built for.
     */
    MailAddress getCurrentRecipient();

    /**
     * All recipients of the notification, with the data and the resolver that produced them.
     */
    <T> Set<MailRecipient<T>> getResolvedRecipients();
}
