package com.hp.systinet.security.auth;

import com.hp.systinet.security.SecurityManagerImpl;

import java.util.Collection;
import java.util.Map;

/**
 * Who is calling: a login name, the groups he is a member of and the roles he holds per domain.
 * The administrator ({@value #ADMINISTRATOR}, or anyone in role {@value #ADMINISTRATOR_ROLE}) is in
 * every role in every domain.
 */
public abstract class SecurityContext {

    /** Login name of the built-in administrator. */
    public static final String ADMINISTRATOR = "systinet:admin";

    /** The role that makes its holder an administrator. */
    public static final String ADMINISTRATOR_ROLE = "Administrator";

    /**
     * Returns the context on top of the calling thread's stack (see
     * {@link SecurityManagerImpl#pushSecurityContext}), or an anonymous context with no rights
     * (name null, no groups, no roles) when the stack is empty.
     */
    public static SecurityContext current() {
        SecurityContext ctx = SecurityManagerImpl.instance().getSecurityContext();
        return ctx != null ? ctx : new SecurityContextImpl(null);
    }

    /**
     * The login name; null for the anonymous context.
     */
    public abstract String getName();

    /**
     * Names of the groups the user is a member of.
     */
    public abstract Collection<String> getGroups();

    /**
     * The roles explicitly held: domain id to role names.
     */
    public abstract Map<String, Collection<String>> getAllRoles();

    /**
     * True for {@value #ADMINISTRATOR} and for a holder of role {@value #ADMINISTRATOR_ROLE} in
     * any domain.
     */
    public boolean isAdministrator() {
        if (ADMINISTRATOR.equals(getName())) {
            return true;
        }
        for (Collection<String> roles : getAllRoles().values()) {
            if (roles.contains(ADMINISTRATOR_ROLE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if the user holds the role in the domain, or is the administrator.
     */
    public boolean isInRole(String role, String domainId) {
        if (isAdministrator()) {
            return true;
        }
        Collection<String> roles = getAllRoles().get(domainId);
        return roles != null && roles.contains(role);
    }

    /**
     * True if the user holds the role in any domain, or is the administrator.
     */
    public boolean isInRole(String role) {
        if (isAdministrator()) {
            return true;
        }
        for (Collection<String> roles : getAllRoles().values()) {
            if (roles.contains(role)) {
                return true;
            }
        }
        return false;
    }
}
