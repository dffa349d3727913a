package com.hp.systinet.security.role;

/**
 * A role definition: the id that ACLs, owners and assignments use, and its display name.
 */
public class Role {

    private final String id;
    private final String name;

    /**
     * Creates a role definition.
     */
    public Role(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    /**
     * The display name.
     */
    public String getName() {
        return name;
    }
}
