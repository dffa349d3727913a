package com.hp.systinet.notification.email;

/**
 * The header a recipient is placed in.
 */
public enum MailAddressType {
    TO,
    CC,
    BCC
}
