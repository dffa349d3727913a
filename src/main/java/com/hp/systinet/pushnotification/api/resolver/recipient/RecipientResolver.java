package com.hp.systinet.pushnotification.api.resolver.recipient;

import java.util.Set;

/**
 * Finds the recipients of a notification from its data.
 */
public interface RecipientResolver<T> {

    /**
     * Whether this resolver applies to the data.
     */
    boolean accept(T data);

    Set<MailRecipient<T>> resolveRecipients(T data);

    /**
     * The id stamped on the recipients this resolver creates.
     */
    String getId();
}
