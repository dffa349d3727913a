package com.hp.systinet.notification.email;

/**
 * What a mail address names: a single user, or the members of a group or of a role.
 */
public enum MailRecipientType {
    USER,
    GROUP_MEMBERS,
    ROLE_MEMBERS
}
