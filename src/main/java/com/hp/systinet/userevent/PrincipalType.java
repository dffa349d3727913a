package com.hp.systinet.userevent;

import com.hp.systinet.security.acl.PrincipalCategory;

/**
 * The kind of principal a user event is addressed to.
 */
public enum PrincipalType {
    USER,
    GROUP,
    ROLE;

    /**
     * The principal type of the security category.
     */
    public static PrincipalType valueOf(PrincipalCategory category) {
        return valueOf(category.name());
    }
}
