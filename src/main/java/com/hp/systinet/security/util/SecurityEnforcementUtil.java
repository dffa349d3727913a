package com.hp.systinet.security.util;

import com.hp.systinet.security.auth.SecurityContext;

/**
 * Checks the caller's rights and refuses the call when they are missing.
 */
public final class SecurityEnforcementUtil {

    private SecurityEnforcementUtil() {
    }

    /**
     * Throws a {@link SecurityException} unless the current user holds the role in the domain (or
     * is the administrator).
     */
    public static void requireRole(String role, String domainId) {
        SecurityContext ctx = SecurityContext.current();
        if (!ctx.isInRole(role, domainId)) {
            throw new SecurityException("User " + ctx.getName() + " is not in role " + role + " in domain " + domainId);
        }
    }
}
