package com.hp.systinet.security.auth;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A security context built by hand: a name, to which groups and roles per domain are added.
 */
public class SecurityContextImpl extends SecurityContext {

    private final String name;
    private final Set<String> groups = new LinkedHashSet<String>();
    private final Map<String, Collection<String>> roles = new LinkedHashMap<String, Collection<String>>();

    /**
     * Creates a context of the user with no groups and no roles; a null name is anonymous.
     */
    public SecurityContextImpl(String name) {
        this.name = name;
    }

    /**
     * Adds a role held in the given domain.
     */
    public void addRole(String role, String domainId) {
        Collection<String> domainRoles = roles.get(domainId);
        if (domainRoles == null) {
            domainRoles = new LinkedHashSet<String>();
            roles.put(domainId, domainRoles);
        }
        domainRoles.add(role);
    }

    /**
     * Adds a group membership.
     */
    public void addGroup(String group) {
        groups.add(group);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Collection<String> getGroups() {
        return Collections.unmodifiableSet(groups);
    }

    @Override
    public Map<String, Collection<String>> getAllRoles() {
        return Collections.unmodifiableMap(roles);
    }

    @Override
    public String toString() {
        return "SecurityContext[" + name + ", groups=" + groups + ", roles=" + roles + "]";
    }
}
