package com.hp.systinet.security.account;

import java.util.HashSet;
import java.util.Set;

/**
 * The stored security context of a user: his login name and his group memberships and role
 * assignments per domain. Queries read it as entity {@code SecCtxAssignments}.
 */
public class SecCtxAssignments {

    private Long id;
    private String name;
    private Set<SecCtxPrincipalMapping> principalMappings = new HashSet<SecCtxPrincipalMapping>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The login name.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The groups and roles assigned to the user.
     */
    public Set<SecCtxPrincipalMapping> getPrincipalMappings() {
        return principalMappings;
    }

    public void setPrincipalMappings(Set<SecCtxPrincipalMapping> principalMappings) {
        this.principalMappings = principalMappings;
    }
}
