/*
 * Immutable value for one resolved recipient. Equality needs the same address, the same data and
 * the same resolver id, so one address found by two resolvers, or for two data objects, stays as
 * two distinct set entries.
 */
package com.hp.systinet.pushnotification.api.resolver.recipient;

import com.hp.systinet.notification.email.MailAddress;

import org.apache.commons.lang.ObjectUtils;

/**
 * A resolved recipient: its address, the data it was resolved for and the id of the resolver.
 */
public class MailRecipient<T> {

    private final MailAddress mailAddress;
    private final T data;
    private final String resolverId;

    public MailRecipient(MailAddress mailAddress, T data, String resolverId) {
        this.mailAddress = mailAddress;
        this.data = data;
        this.resolverId = resolverId;
    }

    public MailAddress getMailAddress() {
        return mailAddress;
    }

    public T getData() {
        return data;
    }

    public String getResolverId() {
        return resolverId;
    }

    /**
     * True when the address names the same principal as this recipient.
     */
    public boolean isSameRecipient(MailAddress address) {
        // Compares by principal only, unlike equals, which also needs the same data and resolver
        // id.
        return mailAddress.isSamePrincipal(address);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MailRecipient)) {
            return false;
        }
        MailRecipient<?> other = (MailRecipient<?>) o;
        // mailAddress must be non-null here and in hashCode, while data and resolverId may be
        // null.
        return mailAddress.equals(other.mailAddress) && ObjectUtils.equals(data, other.data)
                && ObjectUtils.equals(resolverId, other.resolverId);
    }

    @Override
    public int hashCode() {
        return (mailAddress.hashCode() * 31 + ObjectUtils.hashCode(data)) * 31 + ObjectUtils.hashCode(resolverId);
    }

    @Override
    public String toString() {
        return mailAddress + " by " + resolverId;
    }
}
