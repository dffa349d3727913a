package com.hp.systinet.security.acl;

/**
 * The kind of a principal: a user, a group of users, or a role held in a domain.
 */
public enum PrincipalCategory {
    USER,
    GROUP,
    ROLE;

    /**
     * The stored form of the category, as used in queries ('USER', 'GROUP', 'ROLE').
     */
    public String getCategory() {
        return name();
    }

    /**
     * Same as {@link #getCategory()}; query text is built from it.
     */
    @Override
    public String toString() {
        return getCategory();
    }
}
