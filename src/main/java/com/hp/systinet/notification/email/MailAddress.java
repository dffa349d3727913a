package com.hp.systinet.notification.email;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;

/**
 * A mail recipient named by principal: a user, or the members of a group or role. The e-mail
 * addresses are looked up in the accounts when the mail is sent. Equality covers all three fields.
 */
public class MailAddress implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String recepientName;
    private final MailRecipientType recipientType;
    private final MailAddressType mailAddressType;

    public MailAddress(String recepientName, MailRecipientType recipientType, MailAddressType mailAddressType) {
        this.recepientName = recepientName;
        this.recipientType = recipientType;
        this.mailAddressType = mailAddressType;
    }

    /**
     * The principal name: a login name, a group name or a role name.
     */
    public String getRecepientName() {
        return recepientName;
    }

    public MailRecipientType getRecipientType() {
        return recipientType;
    }

    public MailAddressType getMailAddressType() {
        return mailAddressType;
    }

    /**
     * True when both name the same principal, whatever the header.
     */
    public boolean isSamePrincipal(MailAddress other) {
        return other != null && ObjectUtils.equals(recepientName, other.recepientName)
                && recipientType == other.recipientType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MailAddress && isSamePrincipal((MailAddress) o)
                && mailAddressType == ((MailAddress) o).mailAddressType;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hashCode(recepientName) * 31 + ObjectUtils.hashCode(recipientType);
    }

    @Override
    public String toString() {
        return recipientType + ":" + recepientName + " (" + mailAddressType + ")";
    }
}
