package com.hp.systinet.security.role;

import com.hp.systinet.security.acl.OwnerNameCodec;
import com.hp.systinet.security.acl.PrincipalCategory;

import java.io.Serializable;

/**
 * A user, group or role, identified by its category and name. Immutable; equal when both
 * category and name are equal. Its encoded id is the owner-name form of {@link OwnerNameCodec}.
 */
public final class Principal implements Serializable {

    private static final long serialVersionUID = 1L;

    private final PrincipalCategory principalCategory;
    private final String principalName;

    /**
     * Creates a principal of the given category and name.
     */
    public Principal(PrincipalCategory principalCategory, String principalName) {
        this.principalCategory = principalCategory;
        this.principalName = principalName;
    }

    /**
     * Returns a user principal.
     */
    public static Principal getUserPrincipal(String name) {
        return new Principal(PrincipalCategory.USER, name);
    }

    /**
     * Returns a group principal.
     */
    public static Principal getGroupPrincipal(String name) {
        return new Principal(PrincipalCategory.GROUP, name);
    }

    /**
     * Returns a role principal.
     */
    public static Principal getRolePrincipal(String name) {
        return new Principal(PrincipalCategory.ROLE, name);
    }

    /**
     * Decodes an owner name or encoded id: {@code group:x} is group x, {@code role:x} is role x,
     * anything else is a user. Returns null for null.
     */
    public static Principal getPrincipalFromEncodedId(String encodedId) {
        if (encodedId == null) {
            return null;
        }
        if (encodedId.startsWith(OwnerNameCodec.GROUP_PREFIX)) {
            return getGroupPrincipal(encodedId.substring(OwnerNameCodec.GROUP_PREFIX.length()));
        }
        if (encodedId.startsWith(OwnerNameCodec.ROLE_PREFIX)) {
            return getRolePrincipal(encodedId.substring(OwnerNameCodec.ROLE_PREFIX.length()));
        }
        return getUserPrincipal(encodedId);
    }

    /**
     * Returns the encoded id (the owner-name form), the inverse of {@link #getPrincipalFromEncodedId}.
     */
    public String getEncodedId() {
        return OwnerNameCodec.encode(principalCategory, principalName);
    }

    public PrincipalCategory getPrincipalCategory() {
        return principalCategory;
    }

    public String getPrincipalName() {
        return principalName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Principal)) {
            return false;
        }
        Principal that = (Principal) o;
        return principalCategory == that.principalCategory
                && (principalName == null ? that.principalName == null : principalName.equals(that.principalName));
    }

    @Override
    public int hashCode() {
        return 31 * (principalCategory == null ? 0 : principalCategory.hashCode())
                + (principalName == null ? 0 : principalName.hashCode());
    }

    /**
     * Returns the encoded id, e.g. {@code alice} or {@code group:developers}.
     */
    @Override
    public String toString() {
        return getEncodedId();
    }
}
