package com.hp.systinet.security.acl;

/**
 * Encodes a group or a role as the owner name of an artifact. A user owner is stored as the plain
 * login name; a group as {@code group:<name>}; a role as {@code role:<name>}. The inverse is
 * {@link com.hp.systinet.security.role.Principal#getPrincipalFromEncodedId(String)}.
 */
public final class OwnerNameCodec {

    /** Prefix of an owner name that stands for a group. */
    public static final String GROUP_PREFIX = "group:";

    /** Prefix of an owner name that stands for a role. */
    public static final String ROLE_PREFIX = "role:";

    private OwnerNameCodec() {
    }

    /**
     * Returns the owner name for the group.
     */
    public static String encodeGroupAsOwnerName(String group) {
        return GROUP_PREFIX + group;
    }

    /**
     * Returns the owner name for the role.
     */
    public static String encodeRoleAsOwnerName(String role) {
        return ROLE_PREFIX + role;
    }

    /**
     * Returns the owner name for a principal of the given category; users are not encoded.
     */
    public static String encode(PrincipalCategory category, String name) {
        if (PrincipalCategory.GROUP.equals(category)) {
            return encodeGroupAsOwnerName(name);
        } else if (PrincipalCategory.ROLE.equals(category)) {
            return encodeRoleAsOwnerName(name);
        }
        return name;
    }
}
